/*
 * Stand-in for the BASS audio library's Java class: only its static helper class Utils, with the
 * word and byte helpers the service calls to build and read packet headers.
 */
package com.un4seen.bass;

public class BASS {
    public static class Utils {
        public static int LOBYTE(int n) {
            return n & 0xff;
        }

        public static int HIBYTE(int n) {
            return (n >> 8) & 0xff;
        }

        public static int LOWORD(int n) {
            return n & 0xffff;
        }

        public static int HIWORD(int n) {
            return (n >> 16) & 0xffff;
        }

        public static int MAKEWORD(int lo, int hi) {
            return (lo & 0xff) | ((hi & 0xff) << 8);
        }
    }
}
