/*
 * Holds five config-file name constants, each decoded through StringFogHelper.decrypt once, when
 * ConstantValues is first loaded.
 */
package app.core;

/**
 * Names of the config files (app/util/ConfigFiles).
 */
public class ConstantHolder {

    /**
     * The values are fixed when the class loads, and the field names say nothing about which file
     * each one names.
     */
    public static class ConstantValues {
        public static final String valueOne = StringFogHelper.decrypt("");
        public static final String valueTwo = StringFogHelper.decrypt("");
        public static final String valueThree = StringFogHelper.decrypt("");
        public static final String valueFour = StringFogHelper.decrypt("");
        public static final String valueFive = StringFogHelper.decrypt("");
    }
}
