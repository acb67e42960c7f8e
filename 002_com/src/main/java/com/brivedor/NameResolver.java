/*
 * Resolves classes, public methods and public fields through reflection. It first tries the name
 * the caller gives, and only when that lookup throws does it try an alternative name held in a
 * static Hashtable. The fallback key is built from the requested name (plus the class and, for
 * members, the separator and parameter types) and then passed through shiftChars, so the table's
 * keys are stored in that encoded form rather than as readable signatures. The static initializer
 * fills the table once, when the class is initialized, and afterwards the table is only read, so
 * the three lookup methods share it without further setup and may be called in any order.
 */
package com.brivedor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Every member is static and there is no per-instance state; callers use the class only through
 * its three public static lookups, which never modify the shared table.
 */
public class NameResolver {

  // Maps encoded lookup keys (see shiftChars) to the alternative names to try
  private static Hashtable _myTable = null;
  static {
    // The field starts as null and this is its only assignment, made before any put below, so
    // every lookup that runs after class initialization sees the filled table.
    _myTable = new Hashtable();
    // Each entry pairs an encoded key with the real name to retry with. The value may be a class
    // name for loadClass or a member name for findMethod and findField, and the calling method
    // decides how it is used. Hashtable.put replaces the value of an existing equal key, so if a
    // key appears more than once, only the last put for it can ever be returned by a lookup.
    _myTable.put("","com.pelrara.sametime.conference.bctk711");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7155");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7162");
    _myTable.put("","com.pelrara.sametime.conference.bctk710");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7204");
    _myTable.put("","com.pelrara.sametime.util.bctk7248");
    _myTable.put("","com.pelrara.sametime.util.bctk7249");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7173");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7210");
    _myTable.put("","com.pelrara.sametime.util.bctk7258");
    _myTable.put("","com.pelrara.sametime.j.bctk794");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7194");
    _myTable.put("","com.pelrara.sametime.m.bctk796");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7119");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk7217");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7168");
    _myTable.put("","com.pelrara.sametime.conference.bctk79");
    _myTable.put("","com.pelrara.sametime.conference.event.bctk71");
    _myTable.put("","com.pelrara.sametime.a.bctk756");
    _myTable.put("","com.pelrara.sametime.a.bctk746");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7207");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7117");
    _myTable.put("","com.pelrara.sametime.h.bctk788");
    _myTable.put("","com.pelrara.sametime.g.bctk779");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7122");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7150");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7157");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7215");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7161");
    _myTable.put("","com.pelrara.sametime.a.bctk734");
    _myTable.put("","com.pelrara.sametime.util.bctk7251");
    _myTable.put("","com.pelrara.sametime.conference.bctk724");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7132");
    _myTable.put("","com.pelrara.sametime.a.bctk737");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7195");
    _myTable.put("","com.pelrara.sametime.conference.bctk78");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7116");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7137");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7126");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7149");
    _myTable.put("","com.pelrara.sametime.conference.bctk713");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7177");
    _myTable.put("","com.pelrara.sametime.a.bctk743");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7123");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7235");
    _myTable.put("","com.pelrara.sametime.a.bctk753");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7127");
    _myTable.put("","com.pelrara.sametime.a.bctk738");
    _myTable.put("","");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7225");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7100");
    _myTable.put("","com.pelrara.sametime.a.bctk745");
    _myTable.put("","com.pelrara.sametime.conference.bctk716");
    _myTable.put("","com.pelrara.sametime.conference.bctk712");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7208");
    _myTable.put("","com.pelrara.sametime.util.bctk7256");
    _myTable.put("","com.pelrara.sametime.j.bctk795");
    _myTable.put("","com.pelrara.sametime.g.bctk781");
    _myTable.put("","com.pelrara.sametime.h.bctk786");
    _myTable.put("","com.pelrara.sametime.l.bctk799");
    _myTable.put("","com.pelrara.sametime.a.bctk740");
    _myTable.put("","com.pelrara.sametime.i.bctk783");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7211");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7160");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk7218");
    _myTable.put("","com.pelrara.sametime.util.a.bctk7247");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7107");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7175");
    _myTable.put("","com.pelrara.sametime.conference.bctk726");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7112");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7103");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7201");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7139");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7209");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7170");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7198");
    _myTable.put("","com.pelrara.sametime.a.bctk736");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7185");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7224");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7239");
    _myTable.put("","com.pelrara.sametime.util.a.bctk7242");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7223");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7237");
    _myTable.put("","com.pelrara.sametime.conference.event.bctk76");
    _myTable.put("","com.pelrara.sametime.conference.bctk715");
    _myTable.put("","com.pelrara.sametime.d.bctk759");
    _myTable.put("","com.pelrara.sametime.a.bctk754");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7113");
    _myTable.put("","");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7166");
    _myTable.put("","com.pelrara.sametime.a.bctk749");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7187");
    _myTable.put("","com.pelrara.sametime.a.bctk741");
    _myTable.put("","com.pelrara.sametime.conference.event.bctk72");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7115");
    _myTable.put("","com.pelrara.sametime.f.bctk763");
    _myTable.put("","com.pelrara.sametime.a.bctk755");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7202");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7174");
    _myTable.put("","com.pelrara.sametime.h.bctk784");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7138");
    _myTable.put("","com.pelrara.sametime.a.bctk750");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7148");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7167");
    _myTable.put("","com.pelrara.sametime.util.a.bctk7244");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7190");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7130");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7197");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7199");
    _myTable.put("","com.pelrara.sametime.conference.event.bctk74");
    _myTable.put("","com.pelrara.sametime.conference.bctk714");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7230");
    _myTable.put("","com.pelrara.sametime.a.bctk735");
    _myTable.put("","com.pelrara.sametime.h.bctk789");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7106");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7154");
    _myTable.put("","com.pelrara.sametime.j.bctk793");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk7221");
    _myTable.put("","com.pelrara.sametime.g.bctk776");
    _myTable.put("","com.pelrara.sametime.k.bctk791");
    _myTable.put("","com.pelrara.sametime.a.bctk739");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7118");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7213");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7165");
    _myTable.put("","com.pelrara.sametime.conference.bctk727");
    _myTable.put("","com.pelrara.sametime.streamedmedia.event.bctk7124");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7134");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7153");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7104");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7182");
    _myTable.put("","com.pelrara.sametime.a.bctk751");
    _myTable.put("","com.pelrara.sametime.g.bctk780");
    _myTable.put("","com.pelrara.sametime.util.bctk7259");
    _myTable.put("","com.pelrara.sametime.e.bctk765");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7136");
    _myTable.put("","com.pelrara.sametime.a.bctk747");
    _myTable.put("","com.pelrara.sametime.conference.event.bctk70");
    _myTable.put("","com.pelrara.sametime.util.a.bctk7245");
    _myTable.put("","com.pelrara.sametime.util.bctk7252");
    _myTable.put("","com.pelrara.sametime.util.bctk7254");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7140");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7141");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7163");
    _myTable.put("","com.pelrara.sametime.a.bctk742");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7191");
    _myTable.put("","com.pelrara.sametime.conference.bctk719");
    _myTable.put("","com.pelrara.sametime.a.bctk748");
    _myTable.put("","com.pelrara.sametime.g.bctk778");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7109");
    _myTable.put("","com.pelrara.sametime.a.bctk752");
    _myTable.put("","com.pelrara.sametime.a.bctk757");
    _myTable.put("","com.pelrara.sametime.conference.bctk730");
    _myTable.put("","com.pelrara.sametime.conference.bctk729");
    _myTable.put("","com.pelrara.sametime.a.bctk758");
    _myTable.put("","com.pelrara.sametime.m.bctk797");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7181");
    _myTable.put("","com.pelrara.sametime.conference.bctk720");
    _myTable.put("","");
    _myTable.put("","com.pelrara.sametime.g.bctk775");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7135");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7146");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7114");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7240");
    _myTable.put("","com.pelrara.sametime.conference.bctk733");
    _myTable.put("","com.pelrara.sametime.conference.bctk722");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7120");
    _myTable.put("","");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7178");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7169");
    _myTable.put("","com.pelrara.sametime.g.bctk777");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7184");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7152");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7156");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7231");
    _myTable.put("","com.pelrara.sametime.e.bctk767");
    _myTable.put("","com.pelrara.sametime.util.a.bctk7246");
    _myTable.put("","com.pelrara.sametime.e.bctk764");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7183");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7102");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7234");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7238");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7172");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7206");
    _myTable.put("","com.pelrara.sametime.util.bctk7250");
    _myTable.put("","com.pelrara.sametime.util.bctk7255");
    _myTable.put("","com.pelrara.sametime.conference.bctk725");
    _myTable.put("","com.pelrara.sametime.h.bctk785");
    _myTable.put("","com.pelrara.sametime.k.bctk792");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7232");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7151");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7212");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7142");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7192");
    _myTable.put("","com.pelrara.sametime.conference.bctk731");
    _myTable.put("","com.pelrara.sametime.conference.bctk721");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk7219");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7241");
    _myTable.put("","com.pelrara.sametime.g.bctk774");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7101");
    _myTable.put("","");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7144");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7128");
    _myTable.put("","com.pelrara.sametime.conference.bctk732");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7111");
    _myTable.put("","");
    _myTable.put("","com.pelrara.sametime.conference.bctk728");
    _myTable.put("","com.pelrara.sametime.conference.event.bctk73");
    _myTable.put("","com.pelrara.sametime.conference.bctk717");
    _myTable.put("","");
    _myTable.put("","com.pelrara.sametime.util.a.bctk7243");
    _myTable.put("","");
    _myTable.put("","com.pelrara.sametime.f.bctk762");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7129");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7110");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7205");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7188");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7143");
    _myTable.put("","com.pelrara.sametime.conference.bctk718");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7236");
    _myTable.put("","com.pelrara.sametime.e.bctk760");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7105");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7203");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7171");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7133");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7233");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk7220");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7145");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7131");
    _myTable.put("","com.pelrara.sametime.k.bctk790");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7180");
    _myTable.put("","com.pelrara.sametime.e.bctk761");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7227");
    _myTable.put("","com.pelrara.sametime.util.bctk7253");
    _myTable.put("","com.pelrara.sametime.conference.event.bctk75");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7158");
    _myTable.put("","com.pelrara.sametime.streamedmedia.event.bctk7125");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7176");
    _myTable.put("","com.pelrara.sametime.h.bctk787");
    _myTable.put("","com.pelrara.sametime.conference.event.bctk77");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7214");
    _myTable.put("","com.pelrara.sametime.e.bctk766");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7179");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7229");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk7222");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7108");
    _myTable.put("","com.pelrara.sametime.util.bctk7257");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7200");
    _myTable.put("","com.pelrara.sametime.a.bctk744");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7159");
    _myTable.put("","com.pelrara.sametime.conference.bctk723");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7196");
    _myTable.put("","com.pelrara.sametime.i.bctk782");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7186");
    _myTable.put("","com.pelrara.sametime.l.bctk798");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk7216");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7147");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7228");
    _myTable.put("","com.pelrara.sametime.tunnelsocket.bctk7226");
    _myTable.put("","com.pelrara.sametime.streamedmedia.a.bctk7121");
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7193");
    _myTable.put("","com.pelrara.sametime.streamedmedia.b.bctk7164");
    // This is the final entry. No method of the class writes to the table, so its contents stay
    // fixed from here on for the life of the class.
    _myTable.put("","com.pelrara.sametime.streamedmedia.bctk7189");
  }

  /**
   * Encodes a name into the key form used by the _myTable hashtable.
   *
   * @param input the string to encode
   * @return the string with every 7-bit character above 11 rotated by 11 within 0..127
   */
  private static final String shiftChars( String input ) {
    // The transformation works on a copy of the characters, so the caller's String is left as it
    // is. The result is a new String of the same length, with each position changed independently
    // of its neighbours.
    char[] temp = input.toCharArray();
    // Each character is handled on its own, so walking from the last index down to zero gives the
    // same result as walking forward would.
    for( int i=(temp.length-1); i>=0; i--) {
      // The first test leaves codes 0 through 11 unchanged. The bit test is true only when no bit
      // above the low seven is set, meaning the char is at most 127, so any character outside
      // 7-bit ASCII passes through untouched.
      if ( temp[i] > 11 && ((temp[i]|0x7f) == 0x7f) ) {
        int digit = (int) temp[i];
        // For example, '.' (46) becomes 57, which is '9', and '/' (47) becomes 58, which is ':'.
        // Codes 117 through 127 go past 127 after this addition and are brought back into range by
        // the mask on the next line.
        digit += 11;
        // The mask keeps the sum within 0..127. For example, 'z' (122) plus 11 is 133, and 133 &
        // 0x7f is 5, so the character wraps around to a control code.
        digit &= 0x7f;
        temp[i] = (char) digit;
      }
    }

    return ( new String(temp));
  }

  /**
   * Looks up a public method by name, falling back to the name mapped in _myTable
   * for the encoded class/method/parameter signature.
   *
   * @param findClass the class to search
   * @param realMethodName the method name to look for first
   * @param parameters the parameter types of the method
   * @return the found Method Object
   * @throws NoSuchMethodException if neither name is found
   */
  public static Method findMethod( Class findClass,String realMethodName, Class[]parameters ) throws NoSuchMethodException {
    // Every path below either assigns this from a successful getMethod call or throws. Because
    // getMethod itself never returns null, the method never returns null to its caller.
    Method returnValue = null;

    // getMethod finds only public methods, including inherited ones, and matches the parameter
    // types exactly. A SecurityException from it is not caught here and goes straight to the
    // caller without trying the table.
    try {
      // 1) first look for it using the name as given
      returnValue =  findClass.getMethod( realMethodName, parameters );
    } catch( NoSuchMethodException noe ) {

      // 2) build the signature "class/method(Lparam;...)" and look up the mapped name in _myTable
      StringBuffer unobfuscatedClassName = new StringBuffer().append( findClass.getName() ).append( '/' ).append( realMethodName ).append( '(' );
      // A null parameter array adds nothing between the parentheses, giving the same key as an
      // empty array. For example, for class com.example.Foo, method run and one String parameter,
      // the key before encoding is "com.example.Foo/run(Ljava/lang/String;)". The class part keeps
      // its dots, while parameter names use slashes.
      if ( parameters != null ) {
        for( int i=0; i<parameters.length; i++ ) {
          // Null elements are left out of the key but are still passed unchanged to getMethod in
          // the retry below, along with the rest of the array.
          if ( parameters[i] != null ) {
            // Every parameter type is wrapped as L plus name plus semicolon, even primitives and
            // arrays. So int gives "Lint;" and String[] gives "L[Ljava/lang/String;;", because
            // Class.getName already returns the bracketed form for arrays.
            unobfuscatedClassName.append( 'L' ).append( parameters[i].getName().replace( '.', '/' )).append( ';' );
          }
        }
      }
      // The return type never becomes part of the key, so overloads of the same method name are
      // told apart only by their parameter lists.
      unobfuscatedClassName.append( ')' );

      // The key has to go through the same shiftChars rule the table's keys were made with; a key
      // left in plain form would match no entry.
      String sigClassId = shiftChars( unobfuscatedClassName.toString() );
      // shiftChars always returns a new non-null String, so this get never receives the null key
      // that Hashtable rejects. A missing entry simply yields null.
      String retVal = (String)_myTable.get( sigClassId );
      if ( retVal != null ) {
        // The retry uses the mapped name with the same parameter array. If that name does not
        // exist either, the NoSuchMethodException from this second call, naming the mapped method,
        // reaches the caller in place of the first one.
        returnValue = findClass.getMethod(retVal,parameters);
      } else {
        // With no mapping, the original exception is rethrown, so the caller sees a failure that
        // names the method it actually asked for.
        throw noe;
      }
    }

    // This is reached only after one of the two getMethod calls succeeded.
    return ( returnValue );
  }

  /**
   * Looks up a public field by name, falling back to the name mapped in _myTable
   * for the encoded class/field name.
   *
   * @param findClass the class to search
   * @param realFieldName the field name to look for first
   * @return the found field
   * @throws NoSuchFieldException if neither name is found
   */
  public static java.lang.reflect.Field findField( Class findClass,String realFieldName ) throws NoSuchFieldException {
    // As in findMethod, this is either assigned from a successful getField call or the method
    // throws, so a null is never returned.
    Field returnValue = null;

    // getField looks up public fields only, including those inherited from superclasses and
    // implemented interfaces. A SecurityException is not caught and skips the fallback.
    try {
      // 1) first look for it using the name as given
      returnValue =  findClass.getField( realFieldName );
    } catch( NoSuchFieldException noe ) {

      // 2) build "class/field" and look up the mapped name in _myTable
      StringBuffer unobfuscatedClassName = new StringBuffer().append( findClass.getName() ).append( '/' ).append( realFieldName );

      // The field key has the form "class/field" with no parentheses, for example
      // "com.example.Foo/count" before encoding. The method key always ends in ")", so a field key
      // can never equal the key of a method with the same name.
      String sigClassId = shiftChars( unobfuscatedClassName.toString() );
      String retVal = (String)_myTable.get( sigClassId );
      if ( retVal != null ) {
        // If the mapped field is also absent, the NoSuchFieldException from this second call,
        // naming the mapped field, goes to the caller instead of the first exception.
        returnValue = findClass.getField(retVal);
      } else {
        // With no table entry, the caller gets back the original exception for the name it
        // requested.
        throw ( noe );
      }
    }

    return ( returnValue );
  }

  /**
   * Loads a class by name, falling back to the class name mapped in _myTable.
   *
   * @param fullyQualifiedName the class name to load first
   * @return the class requested
   * @throws ClassNotFoundException if neither name can be loaded
   */
  public static Class loadClass( String fullyQualifiedName  ) throws ClassNotFoundException {
    // This is either assigned by one of the two forName calls or the method throws, so it is never
    // returned as null.
    Class returnValue = null;

    // Class.forName with one argument loads through the class loader that loaded NameResolver and
    // initializes the class, running its static initializers. An Error raised during that
    // initialization is not caught here.
    try {
      // 1) first look for it using the name as given
      returnValue = Class.forName(fullyQualifiedName);
    } catch( ClassNotFoundException cnfe ) {
      // Here the key is just the encoded class name, with no '/' or member part. For example,
      // "com.example.Foo" is encoded character by character, with each '.' becoming '9'.
      String sigClassId = shiftChars(fullyQualifiedName);
      String retVal = (String)_myTable.get( sigClassId );
      if ( retVal != null ) {
        // The mapped name is loaded the same way. If it is also missing, the
        // ClassNotFoundException for the mapped name reaches the caller rather than the original
        // one.
        returnValue = Class.forName(retVal);
      } else {
        // Rethrows the original exception when the table has no entry for the encoded name,
        // keeping the requested class name in the message.
        throw cnfe;
      }
    }

    return ( returnValue );
  }

}
