/*
 * Steps through one animation of a Sprite, where each step is a frame index and the number of
 * draws it lasts, both read as unsigned bytes. The caller draws once per game frame and learns
 * from the -1 return that a play-through ended; Player clears its stroke on that.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one of a Sprite's animations, a step a drawn frame.
 */
public final class Animation {
    /**
     * While set, draw shows the same step and time stands still.
     */
    public boolean paused;
    private Sprite sprite;
    private int index;
    private int loops;
    private int step;
    /**
     * time counts the draws already shown of the current step.
     */
    private int time;

    /**
     * loops: -1 repeats for ever, 0 plays once and then holds the last step, n plays n more times.
     */
    public Animation(final Sprite sprite, final int index, final int loops) {
        setAnimation(sprite, index, loops);
    }

    /**
     * Starts an animation from its first step. A null sprite keeps the current one.
     */
    public void setAnimation(final Sprite newSprite, final int newIndex, final int newLoops) {
        if (newSprite != null) {
            sprite = newSprite;
        }
        index = newIndex;
        loops = newLoops;
        step = 0;
        time = 0;
    }

    public int getAnimationIndex() {
        return index;
    }

    public Sprite getSprite() {
        return sprite;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Draws the current step and moves time on. Returns the frame drawn, or -1 on each draw that
     * has played the animation to its end.
     */
    public int draw(final Graphics g, final int x, final int y, final int flags, final int dx, final int dy) {
        final byte[] steps = sprite.animations[index];
        final int frame = steps[step * 2] & 0xFF;
        sprite.drawFrame(g, frame, 0, x, y, flags, dx, dy);
        if (paused) {
            return frame;
        }
        // Example: steps {1, 3, 2, 3} show frame 1 on three draws, then frame 2 on three; the
        // sixth draw returns -1. A duration of 0 acts like 1.
        if (++time < (steps[step * 2 + 1] & 0xFF)) {
            return frame;
        }
        time = 0;
        if (++step < steps.length / 2) {
            return frame;
        }
        if (loops == 0) {
            // Holds the last step; time stays at its end.
            step = steps.length / 2 - 1;
            time = steps[step * 2 + 1] & 0xFF;
        } else {
            step = 0;
            if (loops > 0) {
                // With n > 0 the count reaches 0 after n wraps, and that last play then holds,
                // giving n + 1 plays in all.
                --loops;
            }
        }
        return -1;
    }
}
