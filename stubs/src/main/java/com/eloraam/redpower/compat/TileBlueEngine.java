// Stand-in for RedPower's blutricity engine: draws charge into MJ, with an upkeep while running.
package com.eloraam.redpower.compat;

import com.eloraam.redpower.core.BluePowerEndpoint;

public class TileBlueEngine {
    public static final double UPKEEP = 0.5;
    public BluePowerEndpoint cond = new BluePowerEndpoint();
    public double energy;
    public boolean active;

    public void g() {
        BluePowerEndpoint endpoint = cond;
        int room = 100 - (int) energy;
        double amount = Math.min(endpoint.charge / 10.0, (double) room);
        if (amount <= 0.0) {
            active = false;
            return;
        }
        endpoint.drawPower(amount);
        energy += amount;
        if (active) endpoint.drawPower(UPKEEP);
        active = true;
    }
}
