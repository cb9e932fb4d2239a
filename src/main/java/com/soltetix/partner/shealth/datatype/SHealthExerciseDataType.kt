/*
 * Adds exercise-specific metadata on top of the abstract exercise data type: the exercise distance
 * and a readable exercise name. extractMetadata takes the base metadata and copies it with three
 * fields replaced, leaving all other fields as the base produced them. The name comes from
 * getExerciseName, a fixed table keyed by Samsung Health exercise type codes. Codes are grouped by
 * thousands: 1xxx walking and running, 2xxx–4xxx team and ball sports, 10xxx fitness moves, 14xxx
 * water sports, 16xxx winter sports. Any code not in the table yields "<Unknown type>".
 */
package com.soltetix.partner.shealth.datatype

import android.content.Context

import com.soltetix.partner.shealth.Metadata
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataStore

class SHealthExerciseDataType(mContext: Context, store: HealthDataStore?) : SHealthAbstractExerciseDataType(mContext, store) {
    /**
     * The property name handed to the base class for this type is "calorie", not the distance or
     * the type code.
     */
    override fun getPropertyName(): String {
        return "calorie"
    }

    /**
     * Only distance, distanceunit and name are replaced in the copy, so fields such as the id come
     * from the base implementation unchanged.
     */
    override fun extractMetadata(datatype: String, data: HealthData): Metadata {
        val metaData = super.extractMetadata(datatype, data)
        // The Double is stored as text through toString, so a distance of 1500 becomes "1500.0",
        // always labelled with the literal unit "Meter".
        val distance = data.getDouble("distance")
        val unit = "Meter"
        // The stored exercise_type integer selects the name, so a record with code 1002 gets
        // "Running".
        val exerciseName = getExerciseName(data.getInt("exercise_type"))
        return metaData.copy(distance = distance.toString(), distanceunit = unit, name = exerciseName)
    }

    // Maps a Samsung Health exercise type code to a readable name; 0 is a custom exercise
    fun getExerciseName(exerciseType : Int) : String = when (exerciseType) {
        0 -> "Custom Exercise Type"

        // Codes inside a group are mostly consecutive, but some are skipped, such as 11006 and
        // 16005, and those fall through to the unknown label.
        1001 -> "Walking"
        1002 -> "Running"
        
        5001 -> "Volleyball, general, 6~9 member team, non-competitive"
        5002 -> "Beach volleyball"

        9001 -> "Pilates"
        9002 -> "Yoga"

        10001 -> "Stretching"
        10002 -> "Jump rope, moderate pace (100~120 skips/min), 2 foot skip"
        10003 -> "Hula-hooping"
        10004 -> "Push-ups (Press-ups)"
        10005 -> "Pull-ups (Chin-up)"
        10006 -> "Sit-ups"
        10007 -> "Circuit training, moderate effort"
        10008 -> "Mountain climbers"
        10009 -> "Jumping Jacks"
        10010 -> "Burpee"
        10011 -> "Bench press"
        10012 -> "Squats"
        10013 -> "Lunges"
        10014 -> "Leg presses"
        10015 -> "Leg extensions"
        10016 -> "Leg curls"
        10017 -> "Back extensions"
        10018 -> "Lat pull-downs"
        10019 -> "Deadlifts"
        10020 -> "Shoulder presses"
        10021 -> "Front raises"
        10022 -> "Lateral raises"
        10023 -> "Crunches"
        10024 -> "Leg raises"
        10025 -> "Plank"
        10026 -> "Arm curls"
        10027 -> "Arm extensions"

        11001 -> "Inline skating, moderate pace"
        11002-> "Hang gliding"
        11003-> "Pistol shooting"
        11004 -> "Archery, non-hunting"
        11005-> "Horseback riding, general"
        11007 -> "Cycling"
        11008-> "Flying disc, general, playing"
        11009-> "Roller skating"

        12001 -> "Aerobics, general"

        13001 -> "Hiking"
        13002 -> "Rock climbing, low to moderate difficulty"
        13003 -> "Backpacking"
        13004 -> "Mountain biking, general"
        13005 -> "Orienteering"

        14001 -> "Swimming, general, leisurely, not lap swimming"
        14002 -> "Aquarobics"
        14003 -> "Canoeing, general, for pleasure"
        14004 -> "Sailing, leisure, ocean sailing"
        14005 -> "Scuba diving, general"
        14006 -> "Snorkeling"
        14007 -> "Kayaking, moderate effort"
        14008 -> "Kitesurfing"
        14009 -> "Rafting"
        14010 -> "Rowing machine, general, for pleasure"
        14011 -> "Windsurfing, general"
        14012 -> "Yachting, leisure"
        14013 -> "Water skiing"

        15001 -> "Step machine"
        15002 -> "Weight machine"
        15003 -> "Exercise bike, Moderate to vigorous effort (90-100 watts)"
        15004 -> "Rowing machine"
        15005 -> "Treadmill, combination of jogging and walking"
        15006 -> "Elliptical trainer, moderate effort"

        16001 -> "Cross-country skiing, general, moderate speed (4.0~4.9 mph)"
        16002 -> "Skiing, general, downhill, moderate effort"
        16003 -> "Ice dancing"
        16004 -> "Ice skating, general"
        16006 -> "Ice hockey, general"
        16007 -> "Snowboarding, general, moderate effort"
        16008 -> "Alpine skiing, general, moderate effort"
        16009 -> "Snowshoeing, moderate effort"

        // The groups 2001 to 8003 come after 16009, but each branch is a distinct constant, so
        // their order does not change which label a code gets.
        2001 -> "Baseball, general"
        2002 -> "Softball, general "
        2003 -> "Cricket"

        3001 -> "Golf, general"
        3002 -> "Billiards"
        3003 -> "Bowling, alley"

        4001 -> "Hockey"
        4002 -> "Rugby, touch, non-competitive"
        4003 -> "Basketball, general"
        4004 -> "Football, general"
        4005-> "Handball, general"
        4006 -> "Soccer, general, touch"

        6001 -> "Squash, general"
        6002 -> "Tennis, general"
        6003 -> "Badminton, competitive"
        6004 -> "Table tennis"
        6005 -> "Racquetball, general"

        7001 -> "Martial arts, moderate pace (Judo, Jujitsu, Karate, Taekwondo)"
        7002 -> "Boxing, in ring"
        7003 -> "Martial arts, moderate pace (Judo, Jujitsu, Karate, Taekwondo)"

        8001 -> "Ballet, general, rehearsal or class"
        8002 -> "Dancing, general (Fork, Irish step, Polka)"
        8003 -> "Ballroom dancing, fast"
        else -> "<Unknown type>"
    }
}
