// Stand-in for RedPower Machine's mod class: its frame setting.
package com.eloraam.redpower;

public class RedPowerMachine {
    public static int FrameLinkSize = 64;
}
