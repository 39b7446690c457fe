// Stand-in for RedPower's frame library: the solver that collects the frames a motor moves.
package com.eloraam.redpower.core;

import java.util.LinkedList;

public class FrameLib {
    public static class FrameSolver {
        private final int frames;
        private final LinkedList<Integer> frameSet = new LinkedList<Integer>();
        private final Object motor;
        /** The motor's LinkSize when the moved frames were registered. */
        public int linkSizeAtMove = -1;

        public FrameSolver(Object motor, int frames) {
            this.motor = motor;
            this.frames = frames;
        }

        public boolean solveLimit(int limit) {
            if (frames > limit) return false;
            for (int i = 0; i < frames; i++) frameSet.add(i);
            return true;
        }

        public LinkedList<Integer> getFrameSet() {
            return frameSet;
        }

        public boolean addMoved() {
            try {
                linkSizeAtMove = motor.getClass().getField("LinkSize").getInt(motor);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
    }
}
