/*
 * Lists the byte codes 0 to 7 for the KikuVR mode, where 0 is OFF and -1 is Unknown.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneKikuVRMode(val rawValue: Byte) {
    Unknown(-1),
    OFF(0),
    Cinema(1),
    Drama(2),
    MusicVideo(3),
    ConcertHall(4),
    OutdoorLive(5),
    AudioRoom(6),
    BGM(7);

    /**
     * Collapses a mode to the matching HeadphoneKikuVREnable: Unknown and OFF carry across, and
     * every code from 1 to 7 gives ON.
     */
    fun isEnable(): HeadphoneKikuVREnable = when(this) {
        Unknown -> HeadphoneKikuVREnable.Unknown
        OFF -> HeadphoneKikuVREnable.OFF
        Cinema,
        Drama,
        MusicVideo,
        ConcertHall,
        OutdoorLive,
        AudioRoom,
        BGM -> HeadphoneKikuVREnable.ON
    }

    override fun toString(): String {
        return when(this) {
            Unknown -> "Unknown"
            OFF -> "OFF"
            Cinema -> "Cinema"
            Drama -> "Drama"
            MusicVideo -> "MusicVideo"
            ConcertHall -> "ConcertHall"
            OutdoorLive -> "OutdoorLive"
            // Two labels differ from the constant names: AudioRoom prints as AudioROOM, and BGM
            // prints as BackGroundMusic.
            AudioRoom -> "AudioROOM"
            BGM -> "BackGroundMusic"
        }
    }

    companion object {

    }
}
