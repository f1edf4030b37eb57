/*
 * The game's music (tunes 65539, 65541..65543), played through Resources' music player.
 * Effect samples share that player, so DCTuxedo turns the music off around loading, pausing
 * and the menus that play samples, and plays it again afterwards.
 */
public final class Effects {

    /** Id of the tune started last, -1 before any. */
    static int currentTune = -1;

    /** True while that tune is on. */
    private static boolean playing;

    private Effects() {
    }

    /**
     * Plays a tune. loops is the loop count (-1 forever). Without restart the tune goes on when
     * it is already playing. Returns true once the tune is on; false when the music volume is 0.
     */
    static boolean play(int id, int loops, boolean restart) {
        if (playing && id == currentTune && !restart) {
            return true;
        }
        Resources.playMusic(id, loops);
        currentTune = id;
        playing = Resources.getMusicVolume() != 0 && id != -1;
        return playing;
    }

    /** false stops the tune (play starts it again); true leaves the music as it is. */
    static void setEnabled(boolean enabled) {
        if (!enabled) {
            Resources.stopMusic();
            playing = false;
        }
    }
}
