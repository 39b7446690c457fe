// Stand-in for RedPower's blutricity connection: a charge that machines draw from.
package com.eloraam.redpower.core;

public class BluePowerEndpoint {
    public double charge;

    public void drawPower(double amount) {
        charge -= amount;
    }
}
