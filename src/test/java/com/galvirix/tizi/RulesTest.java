/*
 * Robolectric tests of the rules under the app's jobs: channel record serialization, including the
 * old "#&"-separated format, EPG current and next lookups, EPGClock offsets, and the private
 * SettingsController.pidString. Each test starts from Host.newProcess seeded with
 * Host.sampleChannels, whose index 2 is the channel "arte".
 */
package com.galvirix.tizi;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on: channel records, EPG lookups, the EPG clock and the PIDs for playback. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.newProcess(Host.sampleChannels());
	}

	@Test
	public void channelsSurviveSerializationAndTheLegacyFormatIsRead() throws Exception
	{
		EQTVDVBChannel arte = Host.sampleChannels()[2];
		EQTVDVBChannel copy = new EQTVDVBChannel();
		// serialize gives a JSON object; putting null into it removes a key, which is how the test
		// below drops a field.
		assertTrue(copy.deserialize(arte.serialize().toString()));
		assertEquals(Arrays.asList("arte", 410, 410, 506000, 8, 2002L), Arrays.asList(copy.getName(), copy.getVideoPID(),
				copy.getPCRPID(), copy.getFrequency(), copy.getBandwidth(), copy.getEPGLookupKey()));
		assertArrayEquals(new int[] {420, 421}, copy.getAudioPIDs());
		// 999 is not among the audio PIDs 420 and 421, so the active PID stays 420.
		copy.setActiveAudioPID(999);
		assertEquals(420, copy.getActiveAudioPID());

		// A record without epgLookupKey still reads and gets key 0, but one without a name is
		// refused.
		assertTrue(copy.deserialize(arte.serialize().put("epgLookupKey", null).toString()));
		assertEquals(0, copy.getEPGLookupKey());
		assertFalse(copy.deserialize(arte.serialize().put("name", null).toString()));

		EQTVDVBChannel legacy = new EQTVDVBChannel();
		// By these assertions, the fields after the first are bandwidth 8, frequency 562000, PCR
		// PID 101, video PID 102, audio PID 103 and the name.
		assertTrue(legacy.deserializeOldFormat1_0("0#&8#&562000#&101#&102#&103#&News"));
		assertEquals(Arrays.asList("News", 102, 101, 562000, 8), Arrays.asList(legacy.getName(), legacy.getVideoPID(),
				legacy.getPCRPID(), legacy.getFrequency(), legacy.getBandwidth()));
		assertArrayEquals(new int[] {103}, legacy.getAudioPIDs());
		// An audio PID of -1 gives no audio PIDs, and an empty name makes the read fail.
		assertTrue(legacy.deserializeOldFormat1_0("0#&8#&562000#&101#&102#&-1#&Radio"));
		assertArrayEquals(new int[0], legacy.getAudioPIDs());
		assertFalse(new EQTVDVBChannel().deserializeOldFormat1_0("0#&8#&562000#&101#&102#&103#&"));
	}

	private static EPGEvent event(long start, int duration) throws Exception
	{
		EPGEvent event = new EPGEvent();
		// EPGEvent has no setters for these, so the private fields are set by reflection, with the
		// start time held as int seconds.
		Host.setField(event, "startTime_", (int) start);
		Host.setField(event, "duration_", duration);
		return event;
	}

	@Test
	public void epgFindsTheCurrentEventByBinarySearchAndTheNextOne() throws Exception
	{
		long t = 1767261600;
		// Spans are [t-7200, t-5400), [t-5400, t-3600), [t-3600, t-1800), [t-1800, t+600) and
		// [t+3600, t+5400). The last two leave a gap from t+600 to t+3600.
		EPGEvent[] events = {event(t - 7200, 1800), event(t - 5400, 1800), event(t - 3600, 1800),
				event(t - 1800, 2400), event(t + 3600, 1800)};
		EPGController epg = EPGController.getInstance();
		EQTVDVBChannel channel = TVController.getInstance().getChannelList().get(0);
		// The events are stored under key 2001, and the lookups below expect channel 0 of the list
		// to find them.
		epg.updateCurrentNext(2001, events);

		long[] times = {t, t - 4000, t + 2000, t - 9000};
		// t falls in event 3, with event 4 next, and t-4000 falls in event 1, with event 2 next.
		// t+2000 falls in the gap and gives neither, while t-9000 is before every event and gives
		// event 0 as next. The second update, 3000 later, must leave these unchanged.
		EPGEvent[][] expected = {{events[3], events[4]}, {events[1], events[2]}, {null, null}, {null, events[0]}};
		for (int i = 0; i < times.length; i++)
		{
			epg.currentChannelChanged(channel);
			epg.updateCurrentEPGTime(times[i]);
			epg.updateCurrentEPGTime(times[i] + 3000);
			assertSame("at " + times[i], expected[i][0], epg.getCurrentEventForChannel(channel));
			assertSame("at " + times[i], expected[i][1], epg.getNextEventForChannel(channel));
		}
	}

	@Test
	public void epgClockAppliesItsOffsetWhileSetOrWhenToldToKeepIt()
	{
		Date now = new Date();
		EPGClock clock = new EPGClock();
		assertEquals(now, clock.localTimeToEPGTime(now));
		clock.set(1000);
		// set takes seconds: after set(1000), EPG time is about 1000000 ms whatever the local
		// time, checked to within 1000 ms, and the inverse maps it back to now.
		assertEquals(1000000, clock.localTimeToEPGTime(new Date()).getTime(), 1000);
		assertEquals(now.getTime(), clock.epgTimeToLocalTime(new Date(1000000)).getTime(), 1000);
		clock.reset();
		assertEquals(now, clock.localTimeToEPGTime(now));

		EPGClock keeping = new EPGClock(true);
		keeping.set(1000);
		keeping.reset();
		// Only a clock constructed with true keeps its offset through reset.
		assertEquals(1000000, keeping.localTimeToEPGTime(new Date()).getTime(), 1000);
	}

	@Test
	public void pidStringPutsTheActiveAudioPidFirst() throws Exception
	{
		// pidString is private and static, so it is reached by reflection and invoked with a null
		// receiver.
		Method pidString = SettingsController.class.getDeclaredMethod("pidString", EQTVDVBChannel.class);
		pidString.setAccessible(true);
		EQTVDVBChannel arte = Host.sampleChannels()[2];
		arte.setActiveAudioPID(421);
		// With 421 active, the result starts with a comma, then the active PID, then the remaining
		// one: ",421,420".
		assertEquals(",421,420", pidString.invoke(null, arte));
		assertEquals("", pidString.invoke(null, Host.channel("Test", 100, 100, 506000, 0)));
	}
}
