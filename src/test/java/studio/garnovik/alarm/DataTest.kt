/*
 * Unit tests, run under Robolectric, for the app's data layer: saving and parsing stored data,
 * deletion tombstones, merging local and cloud copies, and working out ring days and times. A
 * shared helper builds one base alarm, and each test reshapes it through copy. Dates are pinned to
 * fixed calendar days, so expected results do not depend on today, except tombstone ages, which
 * are measured from the current clock.
 */
package studio.garnovik.alarm

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * 2026-11-30 is a Monday. It is the base alarm's anchor week and the origin for the day
     * offsets in the schedule test.
     */
    private val monday = LocalDate.of(2026, 11, 30)

    /**
     * Builds alarm a in group g ringing at 08:00, anchored at monday, with a 14-day pattern that
     * selects only day 0 and day 12 (the Saturday of the second week); the lambda returns a
     * modified copy.
     */
    private fun alarm(change: (Alarm) -> Alarm = { it }) = change(
        Alarm(
            id = "a", groupId = "g", name = "班", times = listOf(AlarmTimeSpec(id = "t", hour = 8, minute = 0)),
            anchorMonday = monday.toString(), pattern = List(14) { it == 0 || it == 12 },
        )
    )

    @Test
    fun storeRoundTripsEveryFieldAndRejectsBadText() {
        // Nothing has been saved yet, so the first load is expected to equal the default data.
        val store = AlarmStore(app)
        assertEquals(Defaults.defaultData(), store.load())
        val data = AppData(
            groups = listOf(AlarmGroup("g", "班", false, 2, "#111111", "#222222", 5, 4, true)),
            alarms = listOf(alarm { it.copy(holidayWork = false, weather = true, sound = "system:content://x/1", intervalDays = 3, oneShotDate = "2026-12-31", cardColorHex = "#FFAB91", ringDurationSec = 30, snoozeMin = 15, updatedAt = 9, createdAt = 8, times = it.times + AlarmTimeSpec("t2", 21, 5, "晚", false, "备注", "builtin:qingyu", 20, 2)) }),
            exceptions = listOf(AlarmException("e", "a", "t", "2026-12-01", "skip")),
            tombstones = listOf(Tombstone("x", "alarm", 7)),
            settings = AppSettings("night", false, true, false, true, "off", "week", false, true, false, false, 3),
        )
        store.save(data)
        // A fresh store instance must read back the same data, so the save has to reach storage
        // rather than stay in the instance.
        assertEquals(data, AlarmStore(app).load())
        assertEquals(data, store.fromJsonString(store.toJsonString(data)))
        assertNull(store.fromJsonString("{not json"))
        // Valid JSON whose group lacks its other fields must also be rejected with null rather
        // than partly loaded.
        assertNull(store.fromJsonString("""{"groups":[{"id":"g"}],"alarms":[]}"""))
    }

    @Test
    fun deletingWritesTombstonesAndPrunesOldOnes() {
        // Its timestamp is one millisecond older than the retention window, so it is expected to
        // be pruned when the data is next written.
        val old = Tombstone("gone", "alarm", System.currentTimeMillis() - Tombstones.RETENTION_MS - 1)
        AlarmStore(app).save(AppData(groups = listOf(AlarmGroup("g", "班")), alarms = listOf(alarm()), tombstones = listOf(old)))
        val state = AlarmAppState(app)
        // Deleting group g also removes its alarm a; both get tombstones, group first, and the
        // expired tombstone disappears.
        state.deleteGroup("g")
        assertTrue(state.data.groups.isEmpty() && state.data.alarms.isEmpty())
        assertEquals(listOf("g" to "group", "a" to "alarm"), state.data.tombstones.map { it.id to it.kind })
        // The state writes through, so a fresh store sees the same data.
        assertEquals(state.data, AlarmStore(app).load())
    }

    @Test
    fun cloudMergeKeepsTheNewerSideAndHonoursDeletions() {
        val t = System.currentTimeMillis()
        val local = AppData(
            groups = listOf(AlarmGroup("g", "本机", updatedAt = t + 5), AlarmGroup("old", "旧", updatedAt = t + 1)),
            alarms = listOf(alarm { it.copy(name = "本机", updatedAt = t + 5) }),
            exceptions = listOf(AlarmException("e", "a", "t", "2026-12-01")),
        )
        val remote = AppData(
            groups = listOf(AlarmGroup("g", "云端", updatedAt = t + 9), AlarmGroup("old", "旧", updatedAt = t + 1)),
            alarms = listOf(alarm { it.copy(name = "云端", updatedAt = t + 4) }, alarm { it.copy(id = "b", updatedAt = t + 2) }),
            exceptions = listOf(AlarmException("f", "b", "t", "2026-12-01")),
            tombstones = listOf(Tombstone("old", "group", t + 1), Tombstone("b", "alarm", t + 3)),
        )
        // Groups: g is newer remotely (t+9 vs t+5), and old has a tombstone at the same t+1 as its
        // edit, a tie that counts as deleted. Alarms: local a wins (t+5 vs t+4), while b's
        // tombstone at t+3 beats its t+2 edit, and b's exception f is dropped with it.
        val merged = CloudMerge.merge(local, remote)
        assertEquals(listOf("云端"), merged.groups.map { it.name })
        assertEquals(listOf("本机"), merged.alarms.map { it.name })
        assertEquals(listOf("e"), merged.exceptions.map { it.id })
        // changed reports that the merge result differs from the local data.
        assertTrue(CloudMerge.changed(local, merged))
        // An object edited after its deletion comes back.
        assertEquals(listOf("g", "old"), CloudMerge.merge(local.copy(groups = local.groups.map { it.copy(updatedAt = t + 9) }), remote).groups.map { it.id })
    }

    @Test
    fun cycleIntervalAndOneShotSchedules() {
        val weekly = alarm()
        // Week 0 Monday and week 1 Saturday ring; the cycle repeats two weeks later.
        assertTrue(NextRingCalculator.daySelected(weekly, monday))
        // Day 7 is the Monday of week 1, index 7, which is not selected.
        assertFalse(NextRingCalculator.daySelected(weekly, monday.plusDays(7)))
        assertTrue(NextRingCalculator.daySelected(weekly, monday.plusDays(12)))
        // Day 14 wraps back to pattern index 0.
        assertTrue(NextRingCalculator.daySelected(weekly, monday.plusDays(14)))
        // From 09:00 on monday, that day's 08:00 ring has already passed, so the next three are
        // days 12, 14 and 26 (14 + 12).
        assertEquals(
            listOf(monday.plusDays(12), monday.plusDays(14), monday.plusDays(26)).map { it.atTime(8, 0) },
            NextRingCalculator.occurrences(weekly, true, monday.atTime(9, 0)).map { it.dateTime },
        )
        val every3 = alarm { it.copy(intervalDays = 3) }
        // Rings every third day from the anchor; a ring at exactly the start moment is not
        // returned, so day 0 is skipped and days 3 and 6 follow.
        assertEquals(
            listOf(3L, 6L).map { monday.plusDays(it).atTime(8, 0) },
            NextRingCalculator.occurrences(every3, true, monday.atTime(8, 0), limit = 2).map { it.dateTime },
        )
        val once = alarm { it.copy(oneShotDate = "2026-12-24") }
        // A one-shot date yields that single day even though more results are allowed.
        assertEquals(listOf(LocalDateTime.of(2026, 12, 24, 8, 0)), NextRingCalculator.occurrences(once, true, monday.atTime(0, 0)).map { it.dateTime })
        // With the second argument false, no occurrences are produced at all.
        assertTrue(NextRingCalculator.occurrences(weekly, false, monday.atTime(0, 0)).isEmpty())
    }

    @Test
    fun holidaysWeekendsAndSkipExceptions() {
        // Holiday data is loaded before the day checks, which rely on it for the holiday and
        // make-up-day cases.
        HolidayRepository.preload(app)
        // A daily alarm that follows the working-day calendar because holidayWork is false.
        val daily = alarm { it.copy(intervalDays = 1, holidayWork = false, anchorMonday = "2026-09-28") }
        assertFalse(NextRingCalculator.dayAllowed(daily, LocalDate.of(2026, 10, 1)))   // 国庆节
        assertTrue(NextRingCalculator.dayAllowed(daily, LocalDate.of(2026, 10, 10)))   // Saturday make-up workday
        assertFalse(NextRingCalculator.dayAllowed(daily, LocalDate.of(2026, 10, 17)))  // plain Saturday
        // 2026-10-12 is an ordinary Monday.
        assertTrue(NextRingCalculator.dayAllowed(daily, LocalDate.of(2026, 10, 12)))
        // With holidayWork true, the holiday no longer blocks ringing.
        assertTrue(NextRingCalculator.dayAllowed(daily.copy(holidayWork = true), LocalDate.of(2026, 10, 1)))

        val skip = AlarmException(alarmId = "a", timeId = "t", date = "2026-10-12")
        // Searching from midnight on the skipped day with a limit of 1, the skip for alarm a and
        // time t pushes the first ring to the next day.
        assertEquals(
            LocalDate.of(2026, 10, 13),
            NextRingCalculator.occurrences(daily, true, LocalDateTime.of(2026, 10, 12, 0, 0), 1, listOf(skip)).single().dateTime.toLocalDate(),
        )
    }
}
