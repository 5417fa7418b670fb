package com.wellerix.enterprise;

/**
 * Implementation of the I18nKey.
 * Example:
 * <code>
 *   public static final I18nKey EXCEPTION_WITH_NAME = I18nKeyImpl.of("foo.exception.withName", 1);
 *   ...
 *   throw new RuntimeException(Translator.get(Foo.EXCEPTION_WITH_NAME, fooName));
 * </code>
 * This would translate to a line like this in Foo.properties: <br/>
 * foo.exception.withName=Exception with user name: %s <br/>
 * Note that most arguments are strings. Here "%s" conversion specifier says that argument
 * for will be converted to string and put into that placeholder. See Formatter javadoc for
 * more. For this reason if getNumArgs returns number greater that zero
 * Translator.get(Key, args...) method requires byte[], String, Number, Date, Enum, CharSequence,
 * Formattable, or null. For anything else use toString() or JsonUtil.
 */
public class I18nKeyImpl implements I18nKey {
  /**
   * Fields are set only by the factory method and never change afterwards.
   */
  private int nargs;
  private String key;

  /**
   * Private so instances come only from of.
   */
  private I18nKeyImpl() {}

  /**
   * Creates I18nKey.
   *
   * @param key This is full i18n resource key. It should be unique and in properties
   *            file have "nargs" number of format specifiers (e.g. %s %2$d and etc).
   *            For efficiency reason it is *very* important to have you i18n key in
   *            static field. Otherwise there no cacheing and you *will* get into
   *            performance problems.
   * @param nargs Number of format arguments in your string. E.g. "bar %1 %2 foobar"
   *              has 2 arguments. It should match number of format specifiers in
   *              your resource key.
   * @return I18n key with key and nargs
   */
  public static I18nKey of(String key, int nargs) {
    // No check is made that nargs is non-negative or matches the specifiers in the resource
    // string.
    I18nKeyImpl k = new I18nKeyImpl();
    k.key = key;
    k.nargs = nargs;
    return k;
  }


  /** {@inheritDoc } */
  @Override
  public String getKey() {
    return key;
  }

  /** {@inheritDoc } */
  @Override
  public int getNumArgs() {
    return nargs;
  }
}
