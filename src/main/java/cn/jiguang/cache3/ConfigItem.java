/*
 * Typed configuration entries, each holding a key string, a group string, a non-null default value
 * of type T and two independent flags, forced and synced. Static factories build a new instance on
 * every call. They choose the key source (keyPrefix, sharedKeyPrefix, a decoded constant or, in a
 * few cases, a value built from a caller argument), the group and the default, then may set flags
 * through the private chained markers before returning. Because no factory caches its result,
 * callers can mutate an item through the fluent setters or public fields without affecting items
 * handed to other callers.
 */
package cn.jiguang.cache3;

import cn.jiguang.util2.StringUtils2;

import protect.strings.decoder.StringDecoder;

/**
 * Generic holder whose type parameter fixes the default's type, so a factory returning
 * ConfigItem<Long> always stores a Long such as 0L or -1L, never an int.
 */
public class ConfigItem<T> {

	/**
	 * False unless a factory chains markForced; since the field is public, code outside this class
	 * can still flip it after construction.
	 */
	public boolean forced;
	/**
	 * Set only by markSynced within this class, and independent of forced: an item may carry
	 * either flag, both or neither.
	 */
	public boolean synced;
	/**
	 * Neither field is checked for null, unlike value, so the constructor and the setters accept a
	 * null key or group.
	 */
	public String key, group;
	/**
	 * Non-null when the constructor returns, but setValue and direct field writes skip that check,
	 * so later code cannot assume value stays non-null.
	 */
	public T value;

	/**
	 * Key and group are assigned before value is checked. A null value still aborts construction
	 * with IllegalArgumentException, so no half-built item escapes.
	 */
	public ConfigItem(String key, String group, T value) {
		this.key = key;
		this.group = group;
		if(value == null)
			throw new IllegalArgumentException(StringDecoder.decode(""));
		this.value = value;
	}
	/**
	 * Both prefixes are static, public and non-final, computed once during class initialization.
	 * Factories read them at call time, so reassigning one changes the key of items built
	 * afterwards but leaves existing items unchanged.
	 */
	public static String sharedKeyPrefix = StringDecoder.decode("");
	public static String keyPrefix = StringDecoder.decode("");

	/**
	 * Among the factories that use keyPrefix as the key, only this one and longZeroWithPrefixAlt
	 * default to a Long; the others use a Boolean or a String.
	 */
	public static ConfigItem<Long> longZeroWithPrefix() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), 0L);
	}

	public static ConfigItem<Boolean> booleanTrueWithPrefix() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), true);
	}

	public static ConfigItem<Boolean> booleanFalseDefault() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), false);
	}

	/**
	 * Chaining markForced on the freshly built instance sets the flag and returns the same object,
	 * so the factory stays a single expression.
	 */
	public static ConfigItem<Integer> intMinusOneForced() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), -1).markForced();
	}

	public static ConfigItem<String> stringWithPrefix() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> stringWithPrefixAlt() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> stringWithPrefixAltTwo() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> stringWithPrefixAltThree() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), "");
	}

	/**
	 * Same key and default as the other keyPrefix string factories; only the synced flag and the
	 * decoded group tell it apart.
	 */
	public static ConfigItem<String> stringWithPrefixSynced() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), "").markSynced();
	}

	public static ConfigItem<Long> longMinusOneDefault() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), -1L);
	}

	public static ConfigItem<Integer> intMinusOneDefault() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), -1);
	}

	public static ConfigItem<String> stringSyncedDefault() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markSynced();
	}

	public static ConfigItem<String> stringSyncedAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markSynced();
	}

	public static ConfigItem<Boolean> booleanFalseAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), false);
	}

	public static ConfigItem<Long> longZeroDefault() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L);
	}

	public static ConfigItem<Long> longZeroAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L);
	}

	public static ConfigItem<String> stringSyncedTwo() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markSynced();
	}

	public static ConfigItem<String> stringSyncedThree() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markSynced();
	}

	public static ConfigItem<String> stringSyncedFour() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markSynced();
	}

	/**
	 * The two markers write separate fields, so calling them in the other order yields an
	 * identical item.
	 */
	public static ConfigItem<String> stringForcedSynced() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced().markSynced();
	}

	public static ConfigItem<String> stringDefault() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<Integer> intZeroDefault() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0);
	}

	public static ConfigItem<Integer> intZeroForced() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0).markForced();
	}

	public static ConfigItem<Integer> intZeroForcedAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0).markForced();
	}

	public static ConfigItem<Long> longZeroForced() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L).markForced();
	}

	public static ConfigItem<Integer> intZeroForcedTwo() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0).markForced();
	}

	public static ConfigItem<String> stringForced() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced();
	}

	/**
	 * The caller's suffix is appended to the decoded group constant through Java string
	 * concatenation, so a null suffix becomes the four characters "null" rather than throwing. For
	 * example, suffix "7" gives a group ending in "7".
	 */
	public static ConfigItem<String> stringWithSuffix(String suffix) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode("") + suffix, "");
	}

	/**
	 * The ternary runs before decode, so only the literal chosen by flag is decoded; true and
	 * false lead to different groups, and the item comes back both forced and synced.
	 */
	public static ConfigItem<String> stringForcedByFlag(boolean flag) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(flag ? "" : ""), "").markForced().markSynced();
	}

	public static ConfigItem<Long> longZeroAltTwo() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L);
	}

	public static ConfigItem<Boolean> booleanFalseAltTwo() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), false);
	}

	public static ConfigItem<Boolean> booleanFalseAltThree() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), false);
	}
	public static ConfigItem<String> stringDefaultAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> stringDefaultAltTwo() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> stringDefaultAltThree() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> stringDefaultAltFour() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	/**
	 * Private, so only factories in this class can set the flag through it; it returns this to
	 * allow chaining in a return expression.
	 */
	private ConfigItem<T> markForced() {
		this.forced = true;
		return this;
	}

	/**
	 * Mirror of markForced for the synced flag, also returning this for chaining.
	 */
	private ConfigItem<T> markSynced() {
		this.synced = true;
		return this;
	}
	/**
	 * Carries neither flag, unlike loggedIn, which defaults to false and is forced.
	 */
	public static ConfigItem<Boolean> booleanTrueCache() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), true);
	}

	/**
	 * Despite the parameter's name, the argument is placed after the decoded constant in the
	 * group, not before it.
	 */
	public static ConfigItem<String> stringSyncedByPrefix(String prefix) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode("") + prefix, "").markSynced();
	}

	/**
	 * The group is built from two decoded strings, the second chosen by flag, so each call yields
	 * one of exactly two groups.
	 */
	public static ConfigItem<String> stringSyncedByFlag(boolean flag) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode("") + StringDecoder.decode(flag ? "" : ""), "").markSynced();
	}

	public static ConfigItem<Long> longForced() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L).markForced();
	}

	/**
	 * Same concatenation rule as stringWithSuffix, but with a Long default of 0L and no flag set.
	 */
	public static ConfigItem<Long> longWithSuffix(String suffix) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode("") + suffix, 0L);
	}

	public static ConfigItem<String> stringSyncedByEvent(boolean flag) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode("") + StringDecoder.decode(flag ? "" : ""), "").markSynced();
	}

	public static ConfigItem<String> stringForcedDefault() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced();
	}

	public static ConfigItem<String> stringSyncedWithSuffix(String suffix) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode("") + suffix, "").markSynced();
	}

	public static ConfigItem<String> stringForcedByFlagAlt(boolean flag) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(flag ? "" : ""), "").markForced().markSynced();
	}

	public static ConfigItem<Long> longForcedAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L).markForced();
	}

	public static ConfigItem<Long> longWithSuffixAlt(String suffix) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode("") + suffix, 0L);
	}

	public static ConfigItem<String> stringForcedSyncedAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced().markSynced();
	}

	/**
	 * The caller's argument becomes the group field, while key comes from a decoded constant; the
	 * result is synced.
	 */
	public static ConfigItem<String> stringSyncedWithKey(String key) {
		return new ConfigItem<>(StringDecoder.decode(""), key, "").markSynced();
	}

	public static ConfigItem<String> stringForcedAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced();
	}

	/**
	 * The group is whatever StringUtils2.hashCharsToHex returns for the argument, so two inputs
	 * share a group only if that method maps them to the same string.
	 */
	public static ConfigItem<String> stringSyncedWithEncodedKey(String key) {
		return new ConfigItem<>(StringDecoder.decode(""), StringUtils2.hashCharsToHex(key), "").markSynced();
	}

	public static ConfigItem<Integer> intMinusOneForcedAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), -1).markForced();
	}

	/**
	 * Like stringSyncedWithKey, the argument fills the group, but the default is the Integer 0 and
	 * no flag is set.
	 */
	public static ConfigItem<Integer> intZeroWithKey(String key) {
		return new ConfigItem<>(StringDecoder.decode(""), key, 0);
	}

	public static ConfigItem<Long> longMinusOneAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), -1L);
	}

	public static ConfigItem<Long> longMinusOneAltTwo() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), -1L);
	}

	/**
	 * Each of the three sharedKeyPrefix factories marks its item forced; they differ in default
	 * type: String "", Long -1L and Integer -1.
	 */
	public static ConfigItem<String> stringWithSharedPrefix() {
		return new ConfigItem<>(sharedKeyPrefix, StringDecoder.decode(""), "").markForced();
	}

	public static ConfigItem<Long> longMinusOneWithSharedPrefix() {
		return new ConfigItem<>(sharedKeyPrefix, StringDecoder.decode(""), -1L).markForced();
	}

	public static ConfigItem<Integer> intMinusOneWithSharedPrefix() {
		return new ConfigItem<>(sharedKeyPrefix, StringDecoder.decode(""), -1).markForced();
	}

	public static ConfigItem<String> stringPlain() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> stringPlainAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<Boolean> booleanTrueAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), true);
	}

	public static ConfigItem<Long> longZeroPlain() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L);
	}

	public static ConfigItem<Long> longZeroPlainAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L);
	}

	public static ConfigItem<Long> longMinusOnePlain() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), -1L);
	}

	public static ConfigItem<String> stringEmptyPlain() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> stringSyncedPlain() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markSynced();
	}

	public static ConfigItem<String> stringSyncedPlainAlt() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markSynced();
	}

	public static ConfigItem<Long> longZeroPlainTwo() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L);
	}

	/**
	 * 3600000 equals 60 × 60 × 1000, one hour when read as milliseconds; the item is neither
	 * forced nor synced.
	 */
	public static ConfigItem<Long> longHourTimeout() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 3600000L);
	}

	/**
	 * The only keyPrefix factory that sets forced; the keyPrefix items from stringWithPrefixSynced
	 * set synced instead.
	 */
	public static ConfigItem<String> stringForcedWithPrefix() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), "").markForced();
	}

	public static ConfigItem<Long> longZeroWithPrefixAlt() {
		return new ConfigItem<>(keyPrefix, StringDecoder.decode(""), 0L);
	}

	// ===== Generic fluent helpers =====
	public ConfigItem<T> setValue(T value) { this.value = value; return this; }
	/**
	 * Together with setValue, these setters write the field in place and return this, so a caller
	 * can adjust a factory result in one chain; none of them validates its argument.
	 */
	public ConfigItem<T> setKey(String key) { this.key = key; return this; }
	public ConfigItem<T> setGroup(String group) { this.group = group; return this; }


	public static ConfigItem<Boolean> booleanTrue() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), true);
	}

	public static ConfigItem<String> stringSyncedByFlagAlt(boolean flag) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(flag ? "" : ""), "").markSynced();
	}

	/**
	 * Neither flag is set here, while secondaryStoreItem, two factories below, sets both.
	 */
	public static ConfigItem<String> primaryIdItem() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> secondaryIdItem() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "");
	}

	public static ConfigItem<String> secondaryStoreItem() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced().markSynced();
	}

	/**
	 * Integer default 0 and forced, the same shape as registerCode below; only the decoded key and
	 * group differ.
	 */
	public static ConfigItem<Integer> authStatus() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0).markForced();
	}

	public static ConfigItem<Integer> registerCode() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0).markForced();
	}

	/**
	 * Long counterpart of the forced Integer items, starting from 0L.
	 */
	public static ConfigItem<Long> sequence() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L).markForced();
	}

	public static ConfigItem<String> allProperties() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced();
	}

	public static ConfigItem<String> enableProperties() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced();
	}

	/**
	 * As in stringForcedByFlag, flag chooses one of two decoded groups, and the item is both
	 * forced and synced.
	 */
	public static ConfigItem<String> deviceKey(boolean flag) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(flag ? "" : ""), "").markForced().markSynced();
	}

	public static ConfigItem<String> deviceToken() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced().markSynced();
	}

	public static ConfigItem<Boolean> loggedIn() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), false).markForced();
	}

	public static ConfigItem<Long> loginTime() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L).markForced();
	}

	/**
	 * The boolean only picks which decoded literal becomes the group; the result is synced but not
	 * forced, and cacheEntry below follows the same pattern.
	 */
	public static ConfigItem<String> hostAddress(boolean ipv4) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(ipv4 ? "" : ""), "").markSynced();
	}

	public static ConfigItem<String> cacheEntry(boolean ipv4) {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(ipv4 ? "" : ""), "").markSynced();
	}

	public static ConfigItem<Long> userId() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), 0L).markForced();
	}

	public static ConfigItem<String> password() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced().markSynced();
	}

	/**
	 * Forced and synced with an empty-string default, the same shape as password and deviceToken.
	 */
	public static ConfigItem<String> registrationId() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), "").markForced().markSynced();
	}

	/**
	 * Defaults to true with no flags, while serviceStopped below defaults to false, also with no
	 * flags.
	 */
	public static ConfigItem<Boolean> connectionEnabled() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), true);
	}

	public static ConfigItem<Boolean> serviceStopped() {
		return new ConfigItem<>(StringDecoder.decode(""), StringDecoder.decode(""), false);
	}
}
