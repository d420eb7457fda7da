/*
 * Works out once whether nine classes, named by decoded strings, can be loaded by name, and keeps
 * each answer in a static flag. The private constructor runs the nine probes one after another.
 * Each probe claims its own bit in the shared probeFlags before it calls Class.forName, so a probe
 * whose bit is already set returns the stored flag instead of loading again. isAnyAvailable
 * combines flags 1, 2 and 5, which are also the only flags exposed through getters.
 */
package cn.jiguang.router;

import android.content.Context;

import cn.jiguang.log3.Logger2;

import strings.protect.decoder.StringDecoder;

import java.util.concurrent.atomic.AtomicInteger;

public class CapabilityChecker {

    // 记录已执行过的类探测，每个检测占一位
    private static AtomicInteger probeFlags = new AtomicInteger(0);
    private static final Object lock = new Object();

    /**
     * Built on the first getInstance call; building it is what fills the nine static flags below.
     */
    private static volatile CapabilityChecker instance = null;

    /**
     * The flags are static, so they are shared by every instance; each stays false until its probe
     * has run and found its class.
     */
    private static boolean available2;
    private static boolean available1;
    private static boolean available3;
    private static boolean available4;
    private static boolean available5;
    private static boolean available6;
    private static boolean available7;
    private static boolean available8;
    private static boolean available9;

    /**
     * Runs the probes in order 1 to 9. Each probe claims its bit first, so a second construction
     * finds every bit set and only reassigns each flag its stored value.
     */
    private CapabilityChecker() {
        available1 = checkAvailable1();
        available2 = checkAvailable2();
        available3 = checkAvailable3();
        available4 = checkAvailable4();
        available5 = checkAvailable5();
        available6 = checkAvailable6();
        available7 = checkAvailable7();
        available8 = checkAvailable8();
        available9 = checkAvailable9();

    }

    /**
     * On the first call this creates the instance and so runs all nine probes; later calls return
     * the same object.
     */
    public static CapabilityChecker getInstance() {
        if (instance == null) {
            instance = new CapabilityChecker();
        }
        return instance;
    }

    /**
     * Returns true if the class loads and false if it is missing. The result is assigned to
     * available1 only by the constructor, after this method returns.
     */
    private static boolean checkAvailable1() {
        boolean hasPad = false;
        int probe = 0;
        try {
            // A set bit 0x01 means this probe has already claimed its slot, so the method skips
            // the load and returns whatever available1 currently holds.
            if ((probeFlags.intValue() & 0x01) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available1;
            } else {
                // addAndGet returns the running total of claimed bits, and that total is only
                // logged. On a fresh start probe is 1 here; once probes 1 to 5 have run it has
                // reached 0x1F = 31.
                probe = probeFlags.addAndGet(0x01);
                // Class.forName loads and initialises the class. Only ClassNotFoundException is
                // caught, so any other loading error leaves the constructor.
                Class.forName(StringDecoder.decode(""));
                hasPad = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        // Reached both after a successful load and after a missing class, so hasPad is false only
        // when the class was not found.
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + hasPad + StringDecoder.decode("") + probe);

        return hasPad;
    }

    /**
     * Same pattern as checkAvailable1, using bit 0x02; the remaining probes differ only in their
     * bit and class name.
     */
    private static boolean checkAvailable2() {
        boolean has = false;
        int probe = 0;
        try {
            if ((probeFlags.intValue() & 0x02) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available2;
            } else {
                probe = probeFlags.addAndGet(0x02);
                Class.forName(StringDecoder.decode(""));
                has = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + has + StringDecoder.decode("") + probe);

        return has;
    }

    private static boolean checkAvailable3() {
        boolean has = false;
        int probe = 0;
        try {
            if ((probeFlags.intValue() & 0x04) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available3;
            } else {
                probe = probeFlags.addAndGet(0x04);
                Class.forName(StringDecoder.decode(""));
                has = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + has + StringDecoder.decode("") + probe);

        return has;
    }

    private static boolean checkAvailable4() {
        boolean has = false;
        int probe = 0;
        try {
            if ((probeFlags.intValue() & 0x08) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available4;
            } else {
                probe = probeFlags.addAndGet(0x08);
                Class.forName(StringDecoder.decode(""));
                has = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + has + StringDecoder.decode("") + probe);

        return has;
    }

    private static boolean checkAvailable5() {
        boolean has = false;
        int probe = 0;
        try {
            if ((probeFlags.intValue() & 0x10) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available5;
            } else {
                probe = probeFlags.addAndGet(0x10);
                Class.forName(StringDecoder.decode(""));
                has = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + has + StringDecoder.decode("") + probe);

        return has;
    }

    /**
     * Uses bit 0x20, while checkAvailable6 below uses 0x40. Each bit only has to be unique to one
     * probe, so method numbers and bit positions do not line up.
     */
    private static boolean checkAvailable7() {
        boolean has = false;
        int probe = 0;
        try {
            if ((probeFlags.intValue() & 0x20) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available7;
            } else {
                probe = probeFlags.addAndGet(0x20);
                Class.forName(StringDecoder.decode(""));
                has = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + has + StringDecoder.decode("") + probe);

        return has;
    }

    private static boolean checkAvailable6() {
        boolean has = false;
        int probe = 0;
        try {
            if ((probeFlags.intValue() & 0x40) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available6;
            } else {
                probe = probeFlags.addAndGet(0x40);
                Class.forName(StringDecoder.decode(""));
                has = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + has + StringDecoder.decode("") + probe);

        return has;
    }

    private static boolean checkAvailable8() {
        boolean has = false;
        int probe = 0;
        try {
            if ((probeFlags.intValue() & 0x80) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available8;
            } else {
                probe = probeFlags.addAndGet(0x80);
                Class.forName(StringDecoder.decode(""));
                has = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + has + StringDecoder.decode("") + probe);

        return has;
    }

    /**
     * 0x100 is the highest bit used; once all nine probes have claimed their bits, probeFlags
     * holds 0x1FF = 511.
     */
    private static boolean checkAvailable9() {
        boolean has = false;
        int probe = 0;
        try {
            if ((probeFlags.intValue() & 0x100) != 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return available9;
            } else {
                probe = probeFlags.addAndGet(0x100);
                Class.forName(StringDecoder.decode(""));
                has = true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + has + StringDecoder.decode("") + probe);

        return has;
    }

    /**
     * True when at least one of flags 2, 1 or 5 is set; the other six flags play no part in the
     * answer.
     */
    public boolean isAnyAvailable(Context context) {
        boolean available = available2 || available1 || available5;
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + available);
        return available;
    }

    /**
     * These getters read the static flags directly, so their values mean something only after
     * getInstance has run the constructor.
     */
    public boolean getAvailable2() {
        return available2;
    }

    public boolean getAvailable1() {
        return available1;
    }

    public boolean getAvailable5() {
        return available5;
    }
}
