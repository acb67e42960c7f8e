/*
 * Looks up classes, public methods and public fields by reflection, and falls back to a second
 * name when the exact name is not found. Each of the three finders first tries the name it was
 * given. If that throws, it builds a text key from the class name and member name (plus parameter
 * types for methods), encodes that key with shiftChars, and reads nameTable with the result. A
 * name found there is tried once through the same reflection call. If no entry exists, the first
 * exception is rethrown. The only shared state is nameTable, which is filled once when the class
 * is initialized and is only read afterwards.
 */
package com.fenravia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
  * Resolves classes, fields and methods by reflection. When the
  * requested name cannot be found, an encoded form of it is looked
  * up in a Hashtable and the name stored there is tried instead.
  *
  * Lookup keys are built from:
  * Method names:
  *   className/methodName(LargType;LargType;)
  * Field names:
  *   className/fieldName
  * Class names:
  *   className
  */
public class NameRemapper {
   /**
    * Maps encoded lookup keys to replacement names. It is raw and holds String keys and String
    * values, so each get result is cast to String by the finders. Hashtable rejects null keys and
    * values. A null passed to get throws NullPointerException, but shiftChars never returns null,
    * so the finders cannot hit that case.
    */
   private static Hashtable nameTable;

   static {
    	// Runs once, during class initialization, before any finder can use the table. No shown
    	// code writes to it after this block, so later calls only read it, and Hashtable's
    	// synchronized get lets several threads do that at once.
    	nameTable = new Hashtable();
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP119");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1164");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1178");
	    nameTable.put("","com.pelrara.sametime.conference.event.bctk30SP1115");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1203");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP198");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1101");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1195");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1157");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1146");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1149");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1161");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1155");
	    nameTable.put("","com.pelrara.sametime.util.a.bctk30SP184");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1193");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1129");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP193");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP178");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP17");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1163");
	    nameTable.put("","com.pelrara.sametime.util.a.bctk30SP185");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1150");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP12");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1198");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk30SP142");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP114");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1108");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1169");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1175");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP13");
	    nameTable.put("","com.pelrara.sametime.util.a.bctk30SP186");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1208");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1174");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP10");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP131");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1130");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1131");
	    nameTable.put("","com.pelrara.sametime.conference.event.bctk30SP1113");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1151");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1122");
	    nameTable.put("","com.pelrara.sametime.conference.event.bctk30SP1114");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk30SP141");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1200");
	    nameTable.put("","com.pelrara.sametime.conference.event.bctk30SP1118");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk30SP143");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1192");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1194");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP179");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1128");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1166");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1207");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP194");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1112");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1179");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1133");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1190");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP189");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP16");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP132");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1210");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.util.a.bctk30SP181");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP187");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1109");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1144");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1209");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1156");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1158");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1184");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1139");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1211");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1121");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1148");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1138");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP125");
	    nameTable.put("","com.pelrara.sametime.conference.event.bctk30SP1120");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1140");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1202");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP192");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1105");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1172");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP122");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.conference.event.bctk30SP1116");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP133");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1132");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP124");
	    nameTable.put("","com.pelrara.sametime.conference.event.bctk30SP1117");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1103");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP197");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1187");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP118");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1127");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP15");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1110");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1142");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP170");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1107");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP130");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1201");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1180");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.event.bctk30SP1212");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP196");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP188");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP191");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP112");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP128");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP195");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP11");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP123");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP113");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.event.bctk30SP1213");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP121");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP190");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1124");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1173");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP127");
	    nameTable.put("","com.pelrara.sametime.util.a.bctk30SP183");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP137");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP136");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1168");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1186");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP111");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1145");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP19");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1165");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP110");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1191");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1141");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1196");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1134");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1135");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1102");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1162");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1152");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP129");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1123");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1167");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP176");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP174");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1106");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP173");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk30SP140");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP116");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP180");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1206");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP120");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1204");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1154");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1177");
	    nameTable.put("","com.pelrara.sametime.conference.event.bctk30SP1119");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP14");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1143");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1181");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP135");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1199");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP117");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP171");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1111");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk30SP144");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1153");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP134");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1205");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1100");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP138");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP172");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1185");
	    nameTable.put("","");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP177");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP1104");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1189");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1136");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1171");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP115");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1160");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.jvm_utils.bctk30SP139");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1182");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1197");
	    nameTable.put("","com.pelrara.sametime.util.bctk30SP175");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1170");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1125");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.bctk30SP1126");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1137");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.a.bctk30SP1147");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP18");
	    nameTable.put("","com.pelrara.sametime.util.a.bctk30SP182");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1159");
	    nameTable.put("","");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1176");
	    nameTable.put("","com.pelrara.sametime.conference.bctk30SP199");
	    nameTable.put("","com.pelrara.sametime.tunnelsocket.bctk30SP126");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1188");
	    nameTable.put("","com.pelrara.sametime.streamedmedia.b.bctk30SP1183");
   }
   
    /**
    * Encodes a name into its lookup key: every 7-bit character above 11
    * is shifted by 11 within the 7-bit range.
    */
    private static final String shiftChars(String id)
    {
        // Works on a copy of the characters, so the caller's String is left unchanged. A null id
        // throws NullPointerException here.
        char[] chars = id.toCharArray();

        // Each character is handled on its own, so the backward order gives the same result as a
        // forward pass.
        for (int i = chars.length - 1; i >= 0; --i)
        {
            char c = chars[i];

            // The bit test is true only for values 0 to 127, so characters outside 7-bit ASCII
            // pass through unchanged, as do values 0 to 11. Adding 11 and masking with 127 wraps
            // within the 7-bit range. For example, 'a' (97) becomes 108 ('l'), '/' (47) becomes 58
            // (':'), and 'z' (122) becomes 133 & 127 = 5. Because the wrap can land below 12, a
            // second pass over the output would not always shift by 11 again.
            if (c > 11 && (c | 127) == 127)
                chars[i] = (char)((c + 11) & 127);
        }

        // The result always has the same length as the input, because each character maps to
        // exactly one character.
        return new String(chars);
    }

    /**
    * Method to find a reflected Method object which does not
    * have an exact match.
    */
    public static Method findMethod(
                                Class     theClass,
                                String    name,
                                Class []  parameterTypes)
        throws NoSuchMethodException
    {
        // The direct lookup comes first, so the table is read only when the exact name fails.
        // Class.getMethod finds only public methods, including inherited ones.
        try{
            return theClass.getMethod(name, parameterTypes);
        } catch(NoSuchMethodException nsme) {
            // This local stays null unless the table has an entry for the encoded signature.
            String mappedName = null;
            // Class.getName gives the dotted binary name of the owning class, for example
            // "com.x.Foo". Unlike the parameter names below, it is not converted to slashes.
            StringBuffer signature = new StringBuffer(theClass.getName());
            signature.append( '/' );
            signature.append(name);
            signature.append('(');

            // A null parameter array adds nothing between the parentheses, so the key ends in
            // "()". That matches an empty array, and getMethod also treats null as no parameters.
            if(parameterTypes != null) {
                for(int i = 0; i < parameterTypes.length; i++) {
                    Class paramClass = parameterTypes[i];
                    // Null entries in the array are skipped silently, so the key then lists fewer
                    // types than the array holds. The retried getMethod still receives the
                    // original array unchanged.
                    if(paramClass != null) {
                        signature.append('L');
                        // Each type is written as 'L' + name with dots turned into slashes + ';'.
                        // Parameters (String, int) on method bar of com.x.Foo give
                        // "com.x.Foo/bar(Ljava/lang/String;Lint;)". Primitives keep their plain
                        // name, and an array such as String[] gives "L[Ljava/lang/String;;"
                        // because its getName already has that form.
                        signature.append(paramClass.getName().replace('.','/'));
                        signature.append(';');
                    }
                }
            }
            // The closing parenthesis is always added, even when there are no parameters, so every
            // method key contains "(" and ")". A field key built by findField never has them.
            signature.append(')');

            // The whole signature is encoded before the lookup, so table keys must be stored in
            // encoded form. An unencoded key would never match.
            mappedName = (String) nameTable.get(shiftChars(signature.toString()));
            if(mappedName != null) {
                // Only the method name is swapped. The same class and parameter types are used, so
                // an entry must name a public method of theClass with exactly that parameter list.
                // If it does not, the NoSuchMethodException from this second call reaches the
                // caller instead of the first one.
                return theClass.getMethod(mappedName, parameterTypes);
            } else {
                // Rethrowing the caught exception keeps the message and stack trace of the failed
                // lookup with the caller's name.
                throw nsme;
            }
        }
    }

    /*
    * Method to find a reflected Field object when no exact match
    * is found.
    */
    public static Field findField(Class theClass, String name)
        throws NoSuchFieldException
    {
        try{
            // Class.getField finds only public fields, including those inherited from superclasses
            // and interfaces. A non-public field with this name is not found and leads to the
            // table lookup.
            return theClass.getField(name);
        } catch(NoSuchFieldException nsfe) {
            String mappedName = null;
            // The field key holds no type information. A field named count on com.x.Foo gives
            // "com.x.Foo/count" before encoding, so one table entry covers that name whatever the
            // field's type.
            StringBuffer signature = new StringBuffer(theClass.getName());
            signature.append('/');
            signature.append(name);

            // This is encoded the same way as method keys. The missing parentheses keep field keys
            // apart from method keys on the same class.
            mappedName = (String) nameTable.get(shiftChars(signature.toString()));
            // Only a non-null entry triggers the second getField call. If that call also fails,
            // its NoSuchFieldException reaches the caller, not nsfe.
            if(mappedName != null)
                return theClass.getField(mappedName);
            else
                throw nsfe;
        }
    }

    /*
    * Method to find a Class when no exact match is found 
    */
    public static Class findClass(String name) throws ClassNotFoundException {
        try {
            // Class.forName with one argument loads and initializes the class through the class
            // loader that defined NameRemapper. A name it cannot load leads to the table lookup.
            return Class.forName(name);
        } catch(ClassNotFoundException cnfe) {
            // The class key is just the encoded name passed in, with no slash or parentheses, and
            // dots stay dots. For example, "com.x.Foo" encodes to "nzy9?9Qz{" because each
            // character shifts by 11.
            String mappedName = (String) nameTable.get(shiftChars(name));
            // A non-null entry is used as a full class name for a second forName call. If that
            // call fails, its own ClassNotFoundException reaches the caller instead of cnfe.
            if(mappedName != null)
                return Class.forName(mappedName);
            else
                throw cnfe;
        }
    }

}
