// Stand-in for RedPower's frame motor: draws power for the frames it links, and picks the frames
// to move within the link limit.
package com.eloraam.redpower.machine;

import com.eloraam.redpower.RedPowerMachine;
import com.eloraam.redpower.core.BluePowerEndpoint;
import com.eloraam.redpower.core.FrameLib;

public class TileMotor {
    public BluePowerEndpoint cond = new BluePowerEndpoint();
    public int LinkSize;
    public int attachedFrames;
    public FrameLib.FrameSolver lastSolver;

    public void g() {
        if (LinkSize > 0) cond.drawPower(100 + 10 * LinkSize);
    }

    public void pickFrame() {
        int frames = attachedFrames;
        FrameLib.FrameSolver solver = new FrameLib.FrameSolver(this, frames);
        lastSolver = solver;
        if (!solver.solveLimit(RedPowerMachine.FrameLinkSize)) return;
        if (!solver.addMoved()) return;
        LinkSize = solver.getFrameSet().size();
    }
}
