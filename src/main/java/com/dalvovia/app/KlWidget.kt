/*
 * Renders a home-screen widget from a JSON snapshot stored under "widget" in the "kl" preferences,
 * showing a title, the next booking, today's next prayer and today's tide text. The system update
 * callback and refresh both build the same RemoteViews through views for every placed widget id.
 * Times are compared as minutes since midnight in Nairobi time, and a parse failure keeps the
 * default or partly filled lines.
 */
package com.dalvovia.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.util.Calendar
import java.util.TimeZone

import org.json.JSONObject

class KlWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) { for (i in ids) m.updateAppWidget(i, views(c)) }

    companion object {
        fun refresh(c: Context) {
            val m = AppWidgetManager.getInstance(c)
            val ids = m.getAppWidgetIds(ComponentName(c, KlWidget::class.java))
            for (i in ids) m.updateAppWidget(i, views(c))
        }

        /**
         * Returns minutes since midnight for the first H:MM or HH:MM anywhere in the string, so
         * "Fajr 5:07" gives 5*60+7=307, or -1 when nothing matches.
         */
        private fun hm(s: String): Int {
            val mt = Regex("(\\d{1,2}):(\\d{2})").find(s) ?: return -1
            return mt.groupValues[1].toInt() * 60 + mt.groupValues[2].toInt()
        }

        private fun views(c: Context): RemoteViews {
            val v = RemoteViews(c.packageName, R.layout.widget_kl)
            val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            v.setOnClickPendingIntent(R.id.kl_w, open)
            val prefs = c.getSharedPreferences("kl", Context.MODE_PRIVATE)
            val raw = prefs.getString("widget", "") ?: ""
            var line1 = "Karibu Lamu"
            var line2 = "Open Karibu Lamu to see your day"
            var line3 = ""
            var line4 = ""
            try {
                if (raw.isNotEmpty()) {
                    val o = JSONObject(raw)
                    val cal = Calendar.getInstance(TimeZone.getTimeZone("Africa/Nairobi"))
                    // Zero-padded yyyy-MM-dd, so the plain string comparisons with booking days
                    // below order dates correctly.
                    val today = String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
                    val nowm = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
                    val area = o.optString("area"); if (area.isNotEmpty()) line1 = "Karibu Lamu · " + area
                    // Next: the first booking on a later day, or today's that started at most 30 min ago.
                    line2 = "Nothing booked yet"
                    val blist = o.optJSONArray("bookings")
                    if (blist != null) {
                        for (i in 0 until blist.length()) {
                            val b = blist.getJSONObject(i); val day = b.optString("day"); val at = b.optString("at"); val atm = hm(at)
                            // A booking with no readable time (atm -1) counts as upcoming all day;
                            // at 14:00 (nowm 840) one at 13:30 (810) still shows, since 810 >=
                            // 810. Bookings are checked in array order and the first match wins.
                            if (day > today || (day == today && (atm < 0 || atm >= nowm - 30))) {
                                line2 = b.optString("title") + " · " + b.optString("when"); break
                            }
                        }
                    }
                    val prayers = o.optJSONObject("prayers"); val todays = prayers?.optJSONArray(today)
                    if (todays != null) for (i in 0 until todays.length()) {
                        // Each entry is a [name, time] pair; after the day's last prayer no time
                        // is later than now, so line3 stays empty.
                        val p = todays.getJSONArray(i); if (hm(p.getString(1)) > nowm) { line3 = p.getString(0) + " " + p.getString(1); break }
                    }
                    // The tide has its own try, so a bad tide object keeps the lines already set.
                    try { val t = o.optJSONObject("tide"); if (t != null && t.optString("day") == today && hm(t.optString("at")) > nowm) line4 = t.optString("text") } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
            v.setTextViewText(R.id.kl_w_title, line1); v.setTextViewText(R.id.kl_w_next, line2)
            v.setTextViewText(R.id.kl_w_pray, line3); v.setTextViewText(R.id.kl_w_tide, line4)
            return v
        }
    }
}
