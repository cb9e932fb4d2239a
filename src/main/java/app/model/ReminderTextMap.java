/*
 * Maps a pair of integers, a group and a kind, to an Android string resource id for reminder text,
 * filling a static HashMap once when the class loads. getReminderText builds a ReminderKey from
 * its arguments and looks it up, falling back to a default resource for any pair without an entry.
 * ReminderKey supplies the value equality and hash that the map needs, because every lookup uses a
 * new key object.
 */
package app.model;

import com.soltetix.contour.R;

import java.util.HashMap;
import java.util.Map;

public class ReminderTextMap {
	
	/**
	 * Shared by all callers and filled only in the static block below; nothing in this class
	 * changes it afterwards.
	 */
	private static Map<ReminderKey, Integer> reminderTexts = new HashMap<ReminderKey, Integer>();
	
	/**
	 * Returned for any pair with no entry, such as group 6 kind 1, which is never added.
	 */
	private static int defaultText = R.string.comm_remindertaketxt;
	
	static{
		// Across the table, kind 2 maps to R.string.comm_notificationmedication and kind 4 to
		// R.string.comm_remindertesttime wherever those kinds appear, while kind 0 has its own
		// string per group.
		reminderTexts.put(new ReminderKey(18,1), R.string.imbdayofweekfewcarbsremndr);
		reminderTexts.put(new ReminderKey(18,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(18,3), R.string.imbmealincractrmndr);
		reminderTexts.put(new ReminderKey(18,4), R.string.comm_remindertesttime);
		
		// Groups 18 and 19 share their kind 1 strings with groups 20 and 21 further down.
		reminderTexts.put(new ReminderKey(19,1), R.string.imbdayofweekmorecarbsremndr);
		reminderTexts.put(new ReminderKey(19,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(19,3), R.string.imbmealsnackremndr);
		reminderTexts.put(new ReminderKey(19,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(18,0), R.string.comm_runninghighhdrtxt);
		reminderTexts.put(new ReminderKey(19,0), R.string.runninglowhdr);
				
		// Begin Breakfast Reminders.
		reminderTexts.put(new ReminderKey(10,1), R.string.imbfastingeatfewercarbs);
		reminderTexts.put(new ReminderKey(10,2), R.string.comm_notificationmedication);
		// Kind 3 follows a parity pattern across groups 10 to 19: even groups use
		// imbmealincractrmndr, odd groups imbmealsnackremndr.
		reminderTexts.put(new ReminderKey(10,3), R.string.imbmealincractrmndr);
		reminderTexts.put(new ReminderKey(10,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(11,1), R.string.imbfastingeatbedtimesnack);
		reminderTexts.put(new ReminderKey(11,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(11,3), R.string.imbmealsnackremndr);
		reminderTexts.put(new ReminderKey(11,4), R.string.comm_remindertesttime);
		
		// The kind 0 entries come after kinds 1 to 4 for each group; insertion order has no effect
		// on HashMap lookups.
		reminderTexts.put(new ReminderKey(10,0), R.string.comm_fastinghigh);
		reminderTexts.put(new ReminderKey(11,0), R.string.comm_fastinglow);
		// End Breakfast Reminders.
		
		// Begin Lunch Reminders.
		reminderTexts.put(new ReminderKey(12,1), R.string.imbmealfewbkfastrmndr);
		reminderTexts.put(new ReminderKey(12,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(12,3), R.string.imbmealincractrmndr);
		reminderTexts.put(new ReminderKey(12,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(13,1), R.string.imbmealmorebkfastrmndr);
		reminderTexts.put(new ReminderKey(13,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(13,3), R.string.imbmealsnackremndr);
		reminderTexts.put(new ReminderKey(13,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(12,0), R.string.comm_bfrlunchhigh);
		reminderTexts.put(new ReminderKey(13,0), R.string.comm_bfrlnchlow);
		// End Lunch Reminders.
		
		// Begin Dinner Reminders.
		reminderTexts.put(new ReminderKey(14,1), R.string.imbmealfewlnchrmndr);
		reminderTexts.put(new ReminderKey(14,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(14,3), R.string.imbmealincractrmndr);
		reminderTexts.put(new ReminderKey(14,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(15,1), R.string.imbmealmorelnchrmndr);
		reminderTexts.put(new ReminderKey(15,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(15,3), R.string.imbmealsnackremndr);
		reminderTexts.put(new ReminderKey(15,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(14,0), R.string.comm_bfrdinhigh);
		reminderTexts.put(new ReminderKey(15,0), R.string.comm_bfrdinlow);
		// End Dinner Reminders.
		
		// Begin aftdin Reminders.
		reminderTexts.put(new ReminderKey(16,1), R.string.imbmealfewdinrmndr);
		reminderTexts.put(new ReminderKey(16,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(16,3), R.string.imbmealincractrmndr);
		reminderTexts.put(new ReminderKey(16,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(17,1), R.string.imbmealmoredinrmndr);
		reminderTexts.put(new ReminderKey(17,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(17,3), R.string.imbmealsnackremndr);
		reminderTexts.put(new ReminderKey(17,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(16,0), R.string.comm_aftrdinhigh);
		reminderTexts.put(new ReminderKey(17,0), R.string.patternmanageraftdinrlwtxt);
		// End Aftdin Reminders.
		
		// Begin Time of Day Reminders.
		reminderTexts.put(new ReminderKey(7,1), R.string.hightimenotificationfood);
		reminderTexts.put(new ReminderKey(7,2), R.string.comm_notificationmedication);
		// Groups 7 and 8 use their own hightime and lowtime strings for kinds 1 and 3 instead of
		// the meal strings.
		reminderTexts.put(new ReminderKey(7,3), R.string.hightimenotificationactivity);
		reminderTexts.put(new ReminderKey(7,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(8,1), R.string.lowtimenotificationfood);
		reminderTexts.put(new ReminderKey(8,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(8,3), R.string.lowtimenotificationactivity);
		reminderTexts.put(new ReminderKey(8,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(7,0), R.string.comm_timeofdtehghtxt);
		reminderTexts.put(new ReminderKey(8,0), R.string.comm_timeofdaylow);
		// End Time of Day Reminders.
		
		//Begin Testing Session Reminder
		reminderTexts.put(new ReminderKey(6,4), R.string.comm_remindertesttime);	
		reminderTexts.put(new ReminderKey(6,0), R.string.comm_testingmostlysametime);	
		//End Testing Session Reminder
		
		// Begin Day of the week Reminders.
		reminderTexts.put(new ReminderKey(20,1), R.string.imbdayofweekfewcarbsremndr);
		reminderTexts.put(new ReminderKey(20,2), R.string.comm_notificationmedication);
		// Groups 20 and 21 both use imbdayofweekactivityremndr for kind 3.
		reminderTexts.put(new ReminderKey(20,3), R.string.imbdayofweekactivityremndr);
		reminderTexts.put(new ReminderKey(20,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(21,1), R.string.imbdayofweekmorecarbsremndr);
		reminderTexts.put(new ReminderKey(21,2), R.string.comm_notificationmedication);
		reminderTexts.put(new ReminderKey(21,3), R.string.imbdayofweekactivityremndr);
		reminderTexts.put(new ReminderKey(21,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(20,0), R.string.comm_dayofweekhighhrd);
		reminderTexts.put(new ReminderKey(21,0), R.string.comm_dayofweeklowhrd);
		// End Day of the week Reminders.
		
		// Begin Test frequency Reminders.
		reminderTexts.put(new ReminderKey(3,4), R.string.comm_remindertesttime);
		// Groups 3 and 4 likewise carry only kinds 4 and 0.
		reminderTexts.put(new ReminderKey(4,4), R.string.comm_remindertesttime);
		
		reminderTexts.put(new ReminderKey(3,0), R.string.comm_testfrequencylow);
		reminderTexts.put(new ReminderKey(4,0), R.string.patterntestfreqfair);
		// End Test frequency Reminders.
		
		reminderTexts.put(new ReminderKey(2,5), R.string.comm_testagain);

		// Groups 1 and 2 carry only kind 5, and both point to the same test-again string.
		reminderTexts.put(new ReminderKey(1,5), R.string.comm_testagain);
	}
	
	/**
	 * Allocates a key on each call; the result is never null because a missing entry yields
	 * defaultText.
	 */
	public static Integer getReminderText(int tag, int metaTag){
		ReminderKey key = new ReminderKey(tag, metaTag);
		Integer text = reminderTexts.get(key);
		if(text == null) {
			return defaultText;
		}
		
		return text;
	}

	public static class ReminderKey{
		
		/**
		 * Both fields are set once in the constructor and read by equals and hashCode.
		 */
		private int group, kind;

		@Override
		public boolean equals(Object other) {
			if(this == other){
				return true;
			}
			if(other == null){
				return false;
			}
			// Requires the exact same class, so an instance of a subclass never equals a plain
			// key.
			if(other.getClass() == this.getClass()){
				ReminderKey otherKey = (ReminderKey)other;
				return otherKey.group == this.group && otherKey.kind == this.kind;
			}
			return false;
		}

		public ReminderKey(int group, int kind) {
			super();
			this.group = group;
			this.kind = kind;
		}
		
		@Override
		public int hashCode(){
			// Hashes the decimal digits of group then kind as one string: (12,3) becomes "123". A
			// pair such as (1,23) produces the same text and hash, but equals still tells the two
			// apart, so they only share a bucket.
			String digits = "" + group + kind;
			return digits.hashCode();
		}
	};
}
