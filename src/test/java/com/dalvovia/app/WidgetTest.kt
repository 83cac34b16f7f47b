/*
 * Checks KlWidget's four text rows against a JSON snapshot stored under widget in the kl
 * preferences. Each test writes a snapshot with store, places or refreshes a widget, then reads
 * back the title, next booking, prayer and tide rows. Times are built from the current Nairobi
 * minute so that bookings, prayers and tides fall just before or just after now. The tests then
 * check which items count as passed, which one is shown next, and what appears when data is
 * missing or malformed.
 */
package com.dalvovia.app

import android.appwidget.AppWidgetManager
import android.content.Context
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val c: Context = RuntimeEnvironment.getApplication()
  private val host = shadowOf(AppWidgetManager.getInstance(c))

  // Nairobi's date and minute of day, as the widget reads them; days are offsets from today.
  private val cal = Calendar.getInstance(TimeZone.getTimeZone("Africa/Nairobi"))
  /**
   * Minute of the day, from 0 to 1439; 9:05 gives 545.
   */
  private val nowm = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
  /**
   * Works on a clone so shifting the day leaves cal untouched, and returns the date as yyyy-MM-dd.
   */
  private fun day(offset: Int) = (cal.clone() as Calendar).run {
    add(Calendar.DAY_OF_MONTH, offset)
    String.format("%04d-%02d-%02d", get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))
  }
  /**
   * The hour has no leading zero and the minutes are padded, so 545 gives 9:05.
   */
  private fun at(m: Int) = String.format("%d:%02d", m / 60, m % 60)
  /**
   * The when field repeats the day and the time joined by a space.
   */
  private fun booking(day: String, at: String, title: String) = JSONObject().put("day", day).put("at", at).put("title", title).put("when", "$day $at")
  // Started 31 minutes ago, or late yesterday when today is younger than that: never next.
  private val gone = if (nowm >= 31) booking(day(0), at(nowm - 31), "Gone") else booking(day(-1), "23:59", "Gone")

  /**
   * commit writes synchronously, so a refresh made right after it reads the new snapshot.
   */
  private fun store(json: Any) = c.getSharedPreferences("kl", Context.MODE_PRIVATE).edit().putString("widget", json.toString()).commit()
  /**
   * A freshly placed widget is expected to draw straight from the stored snapshot.
   */
  private fun place() = host.createWidget(KlWidget::class.java, R.layout.widget_kl)
  /**
   * The rows come back in order: title, next booking, prayer, tide.
   */
  private fun lines(id: Int) = host.getViewFor(id).run { listOf(R.id.kl_w_title, R.id.kl_w_next, R.id.kl_w_pray, R.id.kl_w_tide).map { line(it) } }

  @Test fun placedWidgetShowsTheDayFromTheStoredSnapshot() {
    // The booking started 29 minutes ago, clamped to midnight. At 10:00 this is 9:31, which still
    // counts as next, while Gone at 9:29 does not.
    val started = at(maxOf(nowm - 29, 0))
    store(JSONObject().put("area", "Shela")
      .put("bookings", JSONArray().put(gone).put(booking(day(0), started, "Dhow")).put(booking(day(1), "9:00", "Sail")))
      .put("prayers", JSONObject().put(day(0), JSONArray("""[["Fajr","0:00"],["Isha","${at(nowm + 2)}"],["Late","${at(nowm + 3)}"]]""")))
      .put("tide", JSONObject().put("day", day(0)).put("at", at(nowm + 2)).put("text", "High tide")))
    // Fajr at 0:00 is passed over and Isha at now+2 is the first prayer still ahead, so Late is
    // not shown; today's tide at now+2 shows its text.
    assertEquals(listOf("Karibu Lamu · Shela", "Dhow · ${day(0)} $started", "Isha ${at(nowm + 2)}", "High tide"), lines(place()))
  }

  @Test fun nextBookingIsALaterDayOrOneWithoutATime() {
    val id = place()
    fun next(vararg b: JSONObject): String { store(JSONObject().put("bookings", JSONArray(b.toList()))); KlWidget.refresh(c); return lines(id)[1] }
    // An earlier day without a time and Gone are both skipped in favour of tomorrow's Sail.
    assertEquals("Sail · ${day(1)} 9:00", next(booking(day(-1), "", "Old"), gone, booking(day(1), "9:00", "Sail")))
    // A booking today with no time counts as next, and its row keeps the trailing space left by
    // the empty time.
    assertEquals("Market · ${day(0)} ", next(gone, booking(day(0), "", "Market"), booking(day(1), "9:00", "Sail")))
    assertEquals("Nothing booked yet", next(gone))
  }

  @Test fun passedOrBadLinesStayEmptyAndDefaultsShowWithoutData() {
    val id = place()
    assertEquals(listOf("Karibu Lamu", "Open Karibu Lamu to see your day", "", ""), lines(id))
    // Malformed JSON gives the same defaults as having no data.
    store("{not json"); KlWidget.refresh(c)
    assertEquals(listOf("Karibu Lamu", "Open Karibu Lamu to see your day", "", ""), lines(id))
    store(JSONObject().put("area", "Mkomani").put("tide", "high")
      .put("prayers", JSONObject().put(day(0), JSONArray("""[["Fajr","0:00"]]"""))))
    KlWidget.refresh(c)
    // A tide given as a plain string and a day whose only prayer is Fajr at 0:00 both leave their
    // rows empty.
    assertEquals(listOf("Karibu Lamu · Mkomani", "Nothing booked yet", "", ""), lines(id))
    store(JSONObject().put("tide", JSONObject().put("day", day(0)).put("at", "0:00").put("text", "Low tide"))); KlWidget.refresh(c)
    // A tide at 0:00 today is treated as passed.
    assertEquals("", lines(id)[3])
  }

  @Test fun tappingTheWidgetOpensTheApp() {
    // Clicking the widget's root view starts MainActivity.
    host.getViewFor(place()).performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
  }
}
