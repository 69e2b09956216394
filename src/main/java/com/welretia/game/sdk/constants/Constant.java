/*
 * Channel name parsing: "42" gives 42, while "abc" or null give -1, the same result as "-1"
 * itself.
 */
package com.welretia.game.sdk.constants;

public class Constant {
    public static class ChannelConstant {
        /*
            渠道名为整数时返回该数，否则返回-1
        */
        public static int ChannelStrToInt(String name) {
            try {
                return Integer.parseInt(name);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
