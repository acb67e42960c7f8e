/*
 * Resolves classes, public methods, public fields and class-path resources by name. Each lookup
 * tries the name as given first and consults a static name table only when that fails. Each
 * fallback builds a text key from the request: the package-qualified path for resources, the owner
 * class plus member signature for methods and fields, or the plain name for classes. The key
 * passes through unscramble and is looked up in _myTable, and the stored value gives the name
 * under which the item is looked up again. The table is filled once in the static initializer and
 * only read afterwards, so the public methods need no setup call. When no table entry matches, the
 * resource methods return null and the others rethrow the exception from their first attempt.
 */
package com.rallarex;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;

/**
 * Looks up classes, methods, fields and resources by name. When the direct
 * lookup fails, the name is unscrambled into a key and mapped through an
 * internal table to the name under which the item actually exists.
 */
public class ResourceResolver {
	/**
	 * Maps each character on its own and keeps the length, so the result can be used directly as a
	 * table key. Only characters 12 through 127 change, each becoming (c + 11) mod 128. For
	 * example, 'a' (97) becomes 'l' (108), '.' (46) becomes '9' (57), and 'z' (122) wraps to 5.
	 * Characters 0 to 11 and anything above 127 pass through as they are. Every lookup method
	 * shifts its built key with this function before searching, so a table key matches only in
	 * this shifted form.
	 */
	private static final String unscramble(String str) {
		// unscramble = ((scrambled + 11) & 0x7f) for ASCII characters above 11
		char[] chars = str.toCharArray();
		// Walking from the end is only a loop order; each character is handled independently, so
		// the direction does not affect the result.
		for(int i = chars.length - 1; i >= 0; --i) {
			char c = chars[i];
			// (c | 0x7f) == 0x7f holds exactly when no bit above the low seven is set, that is c
			// <= 127; together with c > 11 this limits the change to 12..127. The assignment adds
			// 127-116 = 11 and masks with 0x7f, which keeps the result in 0..127, so 'z' (122)
			// gives 133 & 127 = 5.
			if( c > 11 && ((c | 0x7f) == 0x7f) ) // only ASCII characters above 11 are shifted
				chars[i] = (char)(((c + (127-116)) & 0x7f));
		}
		// A new String is built from the modified copy; the argument string itself is left as it
		// was.
		return new String(chars);
	}

	/**
	 * Raw Hashtable from shifted lookup keys to replacement names, read by all five public
	 * lookups. Hashtable methods are synchronized. The table is written only inside the static
	 * initializer, which the JVM finishes before any thread can run a static method here, so
	 * readers always see the complete contents.
	 */
	private static Hashtable _myTable;
	static {
		// Entries go in in the order written. Hashtable.put replaces the value of an existing
		// equal key, so when a key appears more than once only the last value written for it is
		// kept, and reordering lines can change which value that is.
		_myTable = new Hashtable();
		// Values are dotted, fully qualified names. findClass passes a value straight to
		// Class.forName, and findMethod and findField use it whole as the member name. The
		// resource methods split it at its last dot into a package directory and a final segment.
		_myTable.put("", "com.pelrara.sametime.e.mtk7179");
		_myTable.put("", "com.pelrara.sametime.conference.mtk789");
		_myTable.put("", "com.pelrara.sametime.b.mtk795");
		_myTable.put("", "");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.g.mtk7182");
		_myTable.put("", "com.pelrara.sametime.f.mtk7188");
		_myTable.put("", "com.pelrara.sametime.a.mtk74");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk711");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7263");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7245");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7242");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk741");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7260");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7348");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk753");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7320");
		_myTable.put("", "com.pelrara.sametime.b.mtk799");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7201");
		_myTable.put("", "com.pelrara.sametime.conference.mtk779");
		_myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk742");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7252");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7356");
		_myTable.put("", "com.pelrara.sametime.a.mtk70");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk757");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7272");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7302");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk7229");
		_myTable.put("", "com.pelrara.sametime.conference.mtk781");
		_myTable.put("", "com.pelrara.sametime.k.mtk7197");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7396");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7285");
		_myTable.put("", "com.pelrara.sametime.i.mtk7191");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk7342");
		_myTable.put("", "com.pelrara.sametime.appshare.host.stn71");
		_myTable.put("", "com.pelrara.sametime.util.mtk7381");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7417");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7335");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk735");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7405");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7259");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7295");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7345");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7275");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7278");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk718");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7388");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7394");
		_myTable.put("", "com.pelrara.sametime.b.mtk798");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7253");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk731");
		_myTable.put("", "com.pelrara.sametime.conference.mtk768");
		_myTable.put("", "com.pelrara.sametime.conference.mtk776");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk722");
		_myTable.put("", "com.pelrara.sametime.conference.mtk780");
		_myTable.put("", "com.pelrara.sametime.g.mtk7183");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk725");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7353");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk738");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7246");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.stn76");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7279");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7243");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk710");
		_myTable.put("", "com.pelrara.sametime.f.mtk7186");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk760");
		_myTable.put("", "com.pelrara.sametime.appshare.b.mtk747");
		_myTable.put("", "com.pelrara.sametime.conference.mtk787");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk7228");
		_myTable.put("", "com.pelrara.sametime.appshare.host.stn73");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7202");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7361");
		_myTable.put("", "com.pelrara.sametime.b.mtk7104");
		_myTable.put("", "com.pelrara.sametime.gdk.event.mtk7141");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.a.mtk7227");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7270");
		_myTable.put("", "com.pelrara.sametime.util.mtk7371");
		_myTable.put("", "com.pelrara.sametime.conference.mtk786");
		_myTable.put("", "com.pelrara.sametime.appshare.host.a.mtk716");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk736");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk728");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7254");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7203");
		_myTable.put("", "com.pelrara.sametime.b.mtk7102");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk729");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7324");
		_myTable.put("", "com.pelrara.sametime.b.mtk7101");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7315");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7208");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7283");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7316");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7282");
		_myTable.put("", "com.pelrara.sametime.c.mtk7122");
		_myTable.put("", "com.pelrara.sametime.b.mtk7116");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk7230");
		_myTable.put("", "com.pelrara.sametime.j.mtk7199");
		_myTable.put("", "com.pelrara.sametime.c.mtk7118");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7257");
		_myTable.put("", "com.pelrara.sametime.b.mtk793");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk733");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7359");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7326");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7362");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7401");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7399");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7266");
		_myTable.put("", "com.pelrara.sametime.a.mtk71");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk7343");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7220");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7269");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7403");
		_myTable.put("", "com.pelrara.sametime.b.mtk796");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7400");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7274");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.stn78");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk758");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk732");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7327");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7251");
		_myTable.put("", "com.pelrara.sametime.j.mtk7198");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7329");
		_myTable.put("", "com.pelrara.sametime.util.mtk7373");
		_myTable.put("", "com.pelrara.sametime.conference.mtk775");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7350");
		_myTable.put("", "com.pelrara.sametime.c.mtk7117");
		_myTable.put("", "com.pelrara.sametime.e.mtk7177");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7325");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7303");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7262");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7410");
		_myTable.put("", "com.pelrara.sametime.appshare.b.mtk746");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk759");
		_myTable.put("", "com.pelrara.sametime.b.mtk7105");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7244");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7334");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7317");
		_myTable.put("", "com.pelrara.sametime.e.mtk7175");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7309");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7314");
		_myTable.put("", "com.pelrara.sametime.util.mtk7379");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7235");
		_myTable.put("", "com.pelrara.sametime.b.mtk797");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk721");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7273");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7393");
		_myTable.put("", "com.pelrara.sametime.appshare.event.mtk714");
		_myTable.put("", "com.pelrara.sametime.f.mtk7187");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.stn77");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7271");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk761");
		_myTable.put("", "");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7355");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk750");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk756");
		_myTable.put("", "com.pelrara.sametime.util.a.mtk7369");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7200");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7267");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7212");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk755");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7360");
		_myTable.put("", "com.pelrara.sametime.util.mtk7382");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7287");
		_myTable.put("", "com.pelrara.sametime.b.mtk7100");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.conference.mtk773");
		_myTable.put("", "com.pelrara.sametime.b.mtk7111");
		_myTable.put("", "com.pelrara.sametime.b.mtk7106");
		_myTable.put("", "com.pelrara.sametime.util.a.mtk7365");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7256");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7241");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7291");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7214");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7358");
		_myTable.put("", "com.pelrara.sametime.conference.mtk778");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7265");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk719");
		_myTable.put("", "com.pelrara.sametime.d.mtk7120");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7311");
		_myTable.put("", "com.pelrara.sametime.b.mtk7110");
		_myTable.put("", "com.pelrara.sametime.h.mtk7194");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7352");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7331");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7215");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7328");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk762");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7406");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7258");
		_myTable.put("", "com.pelrara.sametime.conference.mtk767");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.stn75");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7298");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7213");
		_myTable.put("", "com.pelrara.sametime.appshare.host.stn72");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7240");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.util.mtk7383");
		_myTable.put("", "com.pelrara.sametime.b.mtk7103");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7297");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7304");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7319");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.util.mtk7370");
		_myTable.put("", "com.pelrara.sametime.util.mtk7386");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk730");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.i.mtk7190");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7210");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7322");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7294");
		_myTable.put("", "com.pelrara.sametime.conference.mtk788");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7332");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk7233");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk7232");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7216");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7280");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7354");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7236");
		_myTable.put("", "com.pelrara.sametime.conference.mtk783");
		_myTable.put("", "com.pelrara.sametime.util.mtk7363");
		_myTable.put("", "com.pelrara.sametime.a.mtk75");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7284");
		_myTable.put("", "com.pelrara.sametime.util.mtk7377");
		_myTable.put("", "");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk752");
		_myTable.put("", "com.pelrara.sametime.conference.mtk791");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7344");
		_myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk739");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk720");
		_myTable.put("", "com.pelrara.sametime.i.mtk7192");
		_myTable.put("", "com.pelrara.sametime.conference.mtk782");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7239");
		_myTable.put("", "com.pelrara.sametime.util.a.mtk7366");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7250");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7249");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk765");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7415");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk712");
		_myTable.put("", "com.pelrara.sametime.appshare.host.a.mtk717");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7402");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7268");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk763");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7281");
		_myTable.put("", "com.pelrara.sametime.util.mtk7376");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.a.mtk7226");
		_myTable.put("", "com.pelrara.sametime.b.mtk792");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7357");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.conference.mtk769");
		_myTable.put("", "com.pelrara.sametime.util.a.mtk7364");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7296");
		_myTable.put("", "com.pelrara.sametime.b.mtk7113");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7207");
		_myTable.put("", "com.pelrara.sametime.f.mtk7184");
		_myTable.put("", "com.pelrara.sametime.f.mtk7189");
		_myTable.put("", "com.pelrara.sametime.conference.mtk772");
		_myTable.put("", "com.pelrara.sametime.a.mtk76");
		_myTable.put("", "com.pelrara.sametime.e.mtk7178");
		_myTable.put("", "com.pelrara.sametime.a.mtk72");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7255");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7323");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7404");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.d.mtk7119");
		_myTable.put("", "com.pelrara.sametime.util.mtk7374");
		_myTable.put("", "com.pelrara.sametime.b.mtk794");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7234");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7217");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7347");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk724");
		_myTable.put("", "com.pelrara.sametime.b.mtk7115");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7209");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7206");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.stn74");
		_myTable.put("", "com.pelrara.sametime.b.mtk7109");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk7231");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7248");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7409");
		_myTable.put("", "com.pelrara.sametime.conference.mtk770");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk748");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk7339");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk79");
		_myTable.put("", "com.pelrara.sametime.util.mtk7384");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk78");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7349");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7321");
		_myTable.put("", "com.pelrara.sametime.h.mtk7195");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk766");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk7337");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7346");
		_myTable.put("", "com.pelrara.sametime.appshare.b.mtk745");
		_myTable.put("", "com.pelrara.sametime.appshare.event.mtk715");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7289");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7292");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7300");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.conference.mtk774");
		_myTable.put("", "com.pelrara.sametime.conference.mtk785");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7305");
		_myTable.put("", "com.pelrara.sametime.c.mtk7121");
		_myTable.put("", "com.pelrara.sametime.util.mtk7385");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk7340");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk737");
		_myTable.put("", "com.pelrara.sametime.gdk.event.mtk7142");
		_myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk740");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7290");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7413");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7205");
		_myTable.put("", "com.pelrara.sametime.conference.mtk777");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk734");
		_myTable.put("", "com.pelrara.sametime.util.mtk7375");
		_myTable.put("", "com.pelrara.sametime.whiteboard.event.mtk7392");
		_myTable.put("", "com.pelrara.sametime.gdk.event.mtk7140");
		_myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk743");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7390");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7414");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7398");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7247");
		_myTable.put("", "com.pelrara.sametime.e.mtk7174");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7288");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.event.mtk7224");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7407");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7318");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7310");
		_myTable.put("", "com.pelrara.sametime.b.mtk7112");
		_myTable.put("", "com.pelrara.sametime.conference.mtk771");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk77");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7222");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7211");
		_myTable.put("", "com.pelrara.sametime.k.mtk7196");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.conference.mtk790");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk744");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7286");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7333");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7336");
		_myTable.put("", "com.pelrara.sametime.util.mtk7372");
		_myTable.put("", "com.pelrara.sametime.b.mtk7114");
		_myTable.put("", "com.pelrara.sametime.c.mtk7123");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7351");
		_myTable.put("", "");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7389");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7293");
		_myTable.put("", "com.pelrara.sametime.util.a.mtk7367");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7276");
		_myTable.put("", "com.pelrara.sametime.util.a.mtk7368");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.event.mtk7225");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7238");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7411");
		_myTable.put("", "");
		_myTable.put("", "");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.a.mtk73");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7416");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk7330");
		_myTable.put("", "com.pelrara.sametime.e.mtk7180");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7277");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk727");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk754");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7237");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7218");
		_myTable.put("", "com.pelrara.sametime.conference.mtk784");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7219");
		_myTable.put("", "com.pelrara.sametime.h.mtk7193");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7395");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk749");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7412");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk7338");
		_myTable.put("", "com.pelrara.sametime.c.mtk7124");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7408");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7204");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7307");
		_myTable.put("", "com.pelrara.sametime.f.mtk7185");
		_myTable.put("", "com.pelrara.sametime.util.mtk7380");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7306");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk726");
		_myTable.put("", "");
		_myTable.put("", "");
		_myTable.put("", "");
		_myTable.put("", "com.pelrara.sametime.e.mtk7176");
		_myTable.put("", "com.pelrara.sametime.b.mtk7108");
		_myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk7341");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7308");
		_myTable.put("", "com.pelrara.sametime.b.mtk7107");
		_myTable.put("", "com.pelrara.sametime.appshare.host.mtk723");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk7221");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7301");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7264");
		_myTable.put("", "com.pelrara.sametime.util.mtk7387");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk7299");
		_myTable.put("", "com.pelrara.sametime.util.mtk7378");
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7391");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7223");
		_myTable.put("", "com.pelrara.sametime.appshare.mtk713");
		_myTable.put("", "com.pelrara.sametime.e.mtk7181");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7312");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.mtk7313");
		_myTable.put("", "com.pelrara.sametime.conference.event.mtk764");
		_myTable.put("", "com.pelrara.sametime.appshare.a.mtk751");
		_myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk7261");
		// Hashtable rejects null keys and values with NullPointerException. A null here would
		// abort class initialization, and every later use of this class would then fail with
		// NoClassDefFoundError.
		_myTable.put("", "com.pelrara.sametime.whiteboard.mtk7397");
	}

	/**
	 * Returns a stream for resPath resolved against baseClass under the getResourceAsStream rules:
	 * paths starting with '/' are absolute, and other paths are relative to the class's package.
	 * Returns null when neither the direct lookup nor the remapped lookup finds anything.
	 */
	public static InputStream openResourceStream(Class baseClass, String resPath) {
		// A null path returns null at once, before either lookup is attempted.
		if( resPath == null )
			return null;

		// Direct lookup first. The table is consulted only when this yields null, so a resource
		// that exists under its requested path is never redirected.
		InputStream stream = baseClass.getResourceAsStream(resPath);
		if( stream == null )
		{
			// These defaults hold when the path has no dot: ext stays empty, and the whole path,
			// with separators turned to dots, serves as key text and source of className.
			String ext = ""; // extension of input resPath
			String mapedPath = "";
			String className = "";
			StringBuffer key = new StringBuffer();

			// Absolute paths add no package prefix, so their key starts with the path itself.
			// Relative paths are prefixed with baseClass's package, matching how
			// getResourceAsStream resolves them.
			if( resPath.charAt(0) == '/' )
			{
				resPath = resPath.substring(1, resPath.length());
			}
			else
			{
				// The package is everything before the last dot of the class name, so com.x.Foo
				// contributes com.x to the key.
				String baseClassName = baseClass.getName();
				int lastDot = baseClassName.lastIndexOf('.');
				key.append(baseClassName.substring(0, lastDot));
			}

			// The last dot anywhere in the path marks the extension. Everything from that dot on,
			// including the dot, becomes ext and is kept out of the key.
			int i = resPath.lastIndexOf('.');
			// The joining dot is added only after a package prefix, so keys from absolute paths do
			// not begin with a dot.
			if( key.length() > 0 )
				key.append('.');
			// Example: baseClass com.x.Foo with resPath img/icon.gif gives key com.x.img.icon, ext
			// .gif and, further down, className icon.
			if( i != -1 )
			{
				mapedPath = resPath.substring(0, i);

				// Maps forward and back slashes to dots.
				char[] pathCharArray = mapedPath.toCharArray();
				// Forward slashes and backslashes both become dots, so the same path written with
				// either separator yields the same key.
				for(int j=mapedPath.length()-1; j>=0; j--)
					if( pathCharArray[j] == '/' || pathCharArray[j] == '\\' )
						pathCharArray[j] = '.';
				mapedPath = new String(pathCharArray);

				key.append(mapedPath);
				ext = resPath.substring(i, resPath.length());
			}
			else
			{
				// Maps forward and back slashes to dots.
				mapedPath = resPath;
				// With no extension, the full path with separators replaced forms the key, and ext
				// stays empty for the final path as well.
				char[] pathCharArray = mapedPath.toCharArray();
				for(int j=mapedPath.length()-1; j>=0; j--)
				{
					if( pathCharArray[j] == '/' || pathCharArray[j] == '\\' )
						pathCharArray[j] = '.';
				}
				mapedPath = new String(pathCharArray);
				key.append(mapedPath);
			}

			// className is the last dotted segment of the path without its extension, the file's
			// base name. For non-class resources it becomes the file name in the remapped
			// location.
			i = mapedPath.lastIndexOf('.');
			if( i != -1 )
			{
				className = mapedPath.substring(i+1, mapedPath.length());
			}
			else
			{
				className = mapedPath;
			}

			// The built key is shifted before lookup. Without a matching entry stream remains null
			// and is returned as is.
			String mapedKey = unscramble(key.toString());
			mapedKey = (String)_myTable.get(mapedKey);
			if( mapedKey != null )
			{
				// The remapped path always begins with '/', so it is resolved from the class-path
				// root whatever package baseClass is in.
				StringBuffer localizedPath = new StringBuffer();
				localizedPath.append('/');
				// A .class request takes the whole mapped name as its path and drops the requested
				// base name: a mapping to p.q.R gives /p/q/R.class.
				if( ext.equals(".class") )
				{
					localizedPath.append(mapedKey.replace('.', '/'));
				}
				else
				{
					// Other extensions keep the requested base name and take only the package part
					// of the mapped name. With mapping p.q.R and className icon the path becomes
					// /p/q/icon.gif, and a mapped name without a dot gives /icon.gif.
					i = mapedKey.lastIndexOf('.');
					if( i != -1 )
					{
						localizedPath.append(mapedKey.substring(0,i).replace('.', '/'));
						localizedPath.append('/');
						localizedPath.append(className);
					}
					else
						localizedPath.append(className);
				}
				// ext is appended in both branches; it adds nothing when the request had no
				// extension.
				localizedPath.append(ext);
				String realResPath = localizedPath.toString();
				stream = baseClass.getResourceAsStream(realResPath);
				// Second attempt with backslashes after the root slash, so /p/q/icon.gif is
				// retried as /p\q\icon.gif. The leading '/' is removed before the replace and put
				// back afterwards so that the path stays absolute.
				if( stream == null )
				{
					// Retry with backslash separators
					realResPath = realResPath.substring(1, realResPath.length());
					realResPath = realResPath.replace('/', '\\');
					realResPath = new StringBuffer().append('/').append(realResPath).toString();
					stream = baseClass.getResourceAsStream(realResPath);
				}
			}
		}

		// This is the direct result, the result at the remapped path, or null.
		return stream;
	}

	/**
	 * Same lookup as openResourceStream, but returns the resource URL.
	 */
	public static URL findResourceUrl(Class baseClass, String resPath) {
		// A null path returns null without touching the table.
		if( resPath == null )
			return null;

		// getResource with the path as given; only a null result moves on to the table lookup.
		URL url = baseClass.getResource(resPath);
		if( url == null )
		{
			String ext = ""; // extension of input resPath
			String mapedPath = "";
			String className = "";
			StringBuffer key = new StringBuffer();

			// Key building here follows openResourceStream step for step, so a request produces
			// the same shifted key and the same remapped path in both methods. A change to one
			// must be repeated in the other to keep them in line.
			if( resPath.charAt(0) == '/' )
			{
				resPath = resPath.substring(1, resPath.length());
			}
			else
			{
				String baseClassName = baseClass.getName();
				int lastDot = baseClassName.lastIndexOf('.');
				key.append(baseClassName.substring(0, lastDot));
			}

			// ext runs from the last dot of the path. For example, /img/icon.gif yields ext .gif
			// and, having no package prefix, the key img.icon.
			int i = resPath.lastIndexOf('.');
			if( key.length() > 0 )
				key.append('.');
			if( i != -1 )
			{
				mapedPath = resPath.substring(0, i);

				// Maps forward and back slashes to dots.
				char[] pathCharArray = mapedPath.toCharArray();
				// Both separator styles become dots, so img/icon and img\icon build the same key.
				for(int j=mapedPath.length()-1; j>=0; j--)
					if( pathCharArray[j] == '/' || pathCharArray[j] == '\\' )
						pathCharArray[j] = '.';
				mapedPath = new String(pathCharArray);

				key.append(mapedPath);
				ext = resPath.substring(i, resPath.length());
			}
			else
			{
				// Maps forward and back slashes to dots.
				mapedPath = resPath;
				// Without a dot the whole path, separators replaced, is the key, and ext stays
				// empty.
				char[] pathCharArray = mapedPath.toCharArray();
				for(int j=mapedPath.length()-1; j>=0; j--)
				{
					if( pathCharArray[j] == '/' || pathCharArray[j] == '\\' )
						pathCharArray[j] = '.';
				}
				mapedPath = new String(pathCharArray);
				key.append(mapedPath);
			}

			// className is the base name without extension, used as the file name unless ext is
			// .class.
			i = mapedPath.lastIndexOf('.');
			if( i != -1 )
			{
				className = mapedPath.substring(i+1, mapedPath.length());
			}
			else
			{
				className = mapedPath;
			}

			// A key with no table entry leaves url null, which is what the method returns.
			String mapedKey = unscramble(key.toString());
			mapedKey = (String)_myTable.get(mapedKey);
			if( mapedKey != null )
			{
				StringBuffer localizedPath = new StringBuffer();
				localizedPath.append('/');
				// As in openResourceStream, a .class request turns the whole mapped name into the
				// path, for example /p/q/R.class.
				if( ext.equals(".class") )
				{
					localizedPath.append(mapedKey.replace('.', '/'));
				}
				else
				{
					// Non-class resources sit under the mapped name's package directory with their
					// own base name, for example /p/q/icon.gif; a dotless mapped name puts them at
					// the root.
					i = mapedKey.lastIndexOf('.');
					if( i != -1 )
					{
						localizedPath.append(mapedKey.substring(0,i).replace('.', '/'));
						localizedPath.append('/');
						localizedPath.append(className);
					}
					else
						localizedPath.append(className);
				}
				localizedPath.append(ext);
				String realResPath = localizedPath.toString();
				// The leading '/' makes getResource resolve from the class-path root rather than
				// from baseClass's package.
				url = baseClass.getResource(realResPath);
				// Same backslash retry as in openResourceStream: /p/q/icon.gif is tried again as
				// /p\q\icon.gif.
				if( url == null )
				{
					// Retry with backslash separators
					realResPath = realResPath.substring(1, realResPath.length());
					realResPath = realResPath.replace('/', '\\');
					realResPath = new StringBuffer().append('/').append(realResPath).toString();
					url = baseClass.getResource(realResPath);
				}
			}
		}

		// This is the direct URL, the remapped URL, or null.
		return url;
	}

	/**
	 * Finds a public method, including inherited ones as getMethod does, by name and parameter
	 * types. On failure it retries under the name stored for the method's signature key. If there
	 * is no entry, the first exception is rethrown. If an entry exists but the mapped method is
	 * missing too, the new NoSuchMethodException from getMethod escapes instead.
	 */
	public static Method findMethod(Class baseClass, String methodName, Class[] parameterTypes)
		throws NoSuchMethodException {
		// Kept so that, when no mapping applies, the caller sees the failure for the name it
		// actually asked for.
		NoSuchMethodException notFound;
		try {
			return baseClass.getMethod(methodName, parameterTypes);
		} catch( NoSuchMethodException e ) {
			notFound = e;
		}

		// The key is the owner class name, '/', the method name and a parenthesised parameter
		// list. For run(String) on com.x.Foo it is com.x.Foo/run(Ljava/lang/String;).
		StringBuffer key = new StringBuffer(baseClass.getName());
		key.append('/');
		key.append(methodName);
		key.append('(');
		// A null array counts as no parameters and gives an empty list, such as com.x.Foo/run().
		if( parameterTypes != null ) {
			for(int i=0; i<parameterTypes.length; i++)
			{
				Class param = parameterTypes[i];
				// Null entries add nothing to the key, while the array itself is still passed to
				// getMethod unchanged.
				if( param != null )
				{
					// Every type, primitive or not, is written as 'L', then its name with dots
					// turned to slashes, then ';'. An int parameter therefore appears as Lint;.
					key.append('L');
					key.append(param.getName().replace('.', '/'));
					key.append(';');
				}
			}
		}
		key.append(')');
		String skey = key.toString();
		// The return type is not part of the key, so two keys differ only by owner, name and
		// parameter list.
		String mapedMethodName = unscramble(skey);
		mapedMethodName = (String)_myTable.get(mapedMethodName);
		// Only the name is replaced; the same parameter types are used for the second getMethod
		// call.
		if( mapedMethodName != null )
			return baseClass.getMethod(mapedMethodName, parameterTypes);

		// Reached only when the table has no entry for this signature.
		throw notFound;
	}


	/**
	 * Looks up a public field, falling back to the mapped field name.
	 */
	public static Field findField(Class baseClass, String fieldName)
		throws NoSuchFieldException {
		// Holds the first getField failure so it can be rethrown when no mapping exists.
		NoSuchFieldException notFound;
		try {
			// getField sees only public fields, including those inherited from superclasses and
			// interfaces.
			return baseClass.getField(fieldName);
		} catch( NoSuchFieldException e ) {
			notFound = e;
		}

		// The key is the owner class name, '/' and the field name, for example com.x.Foo/count.
		// The field's type is not part of it.
		StringBuffer key = new StringBuffer(baseClass.getName());
		key.append('/');
		key.append(fieldName);
		String mapedFieldName = unscramble(key.toString());
		mapedFieldName = (String)_myTable.get(mapedFieldName);
		// If the mapped name is missing as well, getField throws a new NoSuchFieldException rather
		// than the saved one.
		if( mapedFieldName != null )
			return baseClass.getField(mapedFieldName);

		// Reached only when the table has no entry for this owner and field.
		throw notFound;
	}

	/**
	 * Loads a class by name, falling back to the mapped class name.
	 */
	public static Class findClass(String className)
		throws ClassNotFoundException {
		// Saved so the caller receives the exception for the requested name when the table has no
		// entry.
		ClassNotFoundException notFound;
		try {
			// Class.forName with a single argument initializes the class and loads it through the
			// defining class loader of ResourceResolver, the calling class.
			return Class.forName(className);
		} catch( ClassNotFoundException e ) {
			notFound = e;
		}

		// Here the key is only the class name shifted by unscramble, with none of the owner or
		// separator text the member lookups add.
		String localizedClassName = unscramble(className);
		localizedClassName = (String)_myTable.get(localizedClassName);
		// The stored value is used as a complete class name, and its own ClassNotFoundException
		// propagates if that class cannot be loaded.
		if( localizedClassName != null )
			return Class.forName(localizedClassName);

		// Reached only when the shifted class name has no table entry.
		throw notFound;
	}
}
