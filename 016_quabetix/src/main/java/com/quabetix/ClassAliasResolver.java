/*
 * Resolves classes, methods, fields and resources by a second name when the name a caller gives is
 * not found directly. A single static Hashtable, filled once when the class is initialized, maps
 * keys to dotted replacement names. Each of the five public methods first tries the ordinary
 * reflective or class-loader lookup and consults the table only when that fails. Before any table
 * lookup the caller's name is turned into a key by shiftChars, so stored keys must be in that
 * shifted form. The methods share nothing but the table, which nothing changes after
 * initialization, so they can be called in any order.
 */
package com.quabetix;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;

/**
 * All members are static, so callers use the class directly; resource and member lookups take the
 * Class whose package and loader anchor the search.
 */
public class ClassAliasResolver {
   /**
    * Maps shifted keys to replacement names as raw Object entries, which are cast back to String
    * at each lookup; Hashtable is synchronized, and put throws NullPointerException for a null key
    * or value.
    */
   private static Hashtable _myTable  = null;
   
   static {
      // The null initializer above runs before this block in textual order, so the table is
      // assigned here before any static method can run.
      _myTable = new Hashtable(); 

      // Each put stores a shifted key and a dotted replacement, which is a full class name for
      // class lookups or a name whose last segment is dropped for other resources; a later put
      // with an equal key replaces the earlier value.
      _myTable.put("", "com.pelrara.sametime.e.mtk651179");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65180");
      _myTable.put("", "com.pelrara.sametime.b.mtk65195");
      _myTable.put("", "");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.g.mtk651188");
      _myTable.put("", "com.pelrara.sametime.f.mtk651186");
      _myTable.put("", "com.pelrara.sametime.a.mtk6514");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk65111");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651273");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651255");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651252");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk65143");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651270");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651341");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65151");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651320");
      _myTable.put("", "com.pelrara.sametime.b.mtk65199");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651212");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65170");
      _myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk65144");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651262");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651349");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651415");
      _myTable.put("", "com.pelrara.sametime.a.mtk6510");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk65115");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651282");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651311");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk651237");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65172");
      _myTable.put("", "com.pelrara.sametime.k.mtk651199");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651396");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651295");
      _myTable.put("", "com.pelrara.sametime.i.mtk651194");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk651361");
      _myTable.put("", "com.pelrara.sametime.appshare.host.stn6511");
      _myTable.put("", "com.pelrara.sametime.util.mtk651375");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651420");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651335");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65135");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651406");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651269");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651304");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651338");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651285");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651288");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65118");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651388");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651394");
      _myTable.put("", "com.pelrara.sametime.b.mtk65198");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651263");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65131");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65159");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65167");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65122");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65171");
      _myTable.put("", "com.pelrara.sametime.g.mtk651189");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65125");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651346");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65138");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651256");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.stn6516");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651289");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651253");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk65110");
      _myTable.put("", "com.pelrara.sametime.f.mtk651184");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65185");
      _myTable.put("", "com.pelrara.sametime.appshare.b.mtk65157");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65178");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk651236");
      _myTable.put("", "com.pelrara.sametime.appshare.host.stn6513");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651213");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651354");
      _myTable.put("", "com.pelrara.sametime.b.mtk651104");
      _myTable.put("", "com.pelrara.sametime.gdk.event.mtk651164");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.a.mtk651243");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651280");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651392");
      _myTable.put("", "com.pelrara.sametime.util.mtk651365");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65177");
      _myTable.put("", "com.pelrara.sametime.appshare.host.a.mtk65139");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65136");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65128");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651264");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651214");
      _myTable.put("", "com.pelrara.sametime.b.mtk651102");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65129");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651324");
      _myTable.put("", "com.pelrara.sametime.b.mtk651101");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651210");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651219");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651293");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651402");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651211");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651292");
      _myTable.put("", "com.pelrara.sametime.c.mtk651120");
      _myTable.put("", "com.pelrara.sametime.b.mtk651116");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk651238");
      _myTable.put("", "com.pelrara.sametime.j.mtk651197");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651267");
      _myTable.put("", "com.pelrara.sametime.b.mtk65193");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65133");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651352");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651326");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651355");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651401");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651399");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651276");
      _myTable.put("", "com.pelrara.sametime.a.mtk6511");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk651362");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651231");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651279");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651404");
      _myTable.put("", "com.pelrara.sametime.b.mtk65196");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651400");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651284");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.stn6518");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65183");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65132");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651327");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651261");
      _myTable.put("", "com.pelrara.sametime.j.mtk651196");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651329");
      _myTable.put("", "com.pelrara.sametime.util.mtk651367");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65166");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651343");
      _myTable.put("", "com.pelrara.sametime.c.mtk651117");
      _myTable.put("", "com.pelrara.sametime.e.mtk651177");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651325");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651312");
      _myTable.put("", "com.pelrara.sametime.c.mtk651122");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651272");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651411");
      _myTable.put("", "com.pelrara.sametime.appshare.b.mtk65156");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65184");
      _myTable.put("", "com.pelrara.sametime.b.mtk651105");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651254");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651334");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651317");
      _myTable.put("", "com.pelrara.sametime.e.mtk651175");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651204");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651209");
      _myTable.put("", "com.pelrara.sametime.util.mtk651373");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651245");
      _myTable.put("", "com.pelrara.sametime.b.mtk65197");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65121");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651283");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651393");
      _myTable.put("", "com.pelrara.sametime.appshare.event.mtk65116");
      _myTable.put("", "com.pelrara.sametime.f.mtk651185");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.stn6517");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651281");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65186");
      _myTable.put("", "");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651348");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65148");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65154");
      _myTable.put("", "com.pelrara.sametime.util.a.mtk651387");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651200");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651277");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651223");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65153");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651353");
      _myTable.put("", "com.pelrara.sametime.util.mtk651376");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651297");
      _myTable.put("", "com.pelrara.sametime.b.mtk651100");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65164");
      _myTable.put("", "com.pelrara.sametime.b.mtk651111");
      _myTable.put("", "com.pelrara.sametime.b.mtk651106");
      _myTable.put("", "com.pelrara.sametime.util.a.mtk651383");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651266");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651251");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651301");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651225");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651351");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65169");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651275");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65119");
      _myTable.put("", "com.pelrara.sametime.d.mtk651124");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651206");
      _myTable.put("", "com.pelrara.sametime.b.mtk651110");
      _myTable.put("", "com.pelrara.sametime.h.mtk651191");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651345");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651331");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651226");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651328");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65187");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651407");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651268");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65158");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.stn6515");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651307");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651224");
      _myTable.put("", "com.pelrara.sametime.appshare.host.stn6512");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651250");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.util.mtk651377");
      _myTable.put("", "com.pelrara.sametime.b.mtk651103");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651306");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651313");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651319");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.util.mtk651364");
      _myTable.put("", "com.pelrara.sametime.util.mtk651380");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65130");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.i.mtk651193");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651221");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651322");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651202");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65179");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651332");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk651241");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk651240");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651227");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651290");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651347");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651246");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65174");
      _myTable.put("", "com.pelrara.sametime.util.mtk651363");
      _myTable.put("", "com.pelrara.sametime.a.mtk6515");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651294");
      _myTable.put("", "com.pelrara.sametime.util.mtk651371");
      _myTable.put("", "");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65150");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65182");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651337");
      _myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk65141");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65120");
      _myTable.put("", "com.pelrara.sametime.i.mtk651195");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65173");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651249");
      _myTable.put("", "com.pelrara.sametime.util.a.mtk651384");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651260");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651259");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65190");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651418");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk65112");
      _myTable.put("", "com.pelrara.sametime.appshare.host.a.mtk65140");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651403");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651278");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65188");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651291");
      _myTable.put("", "com.pelrara.sametime.util.mtk651370");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.a.mtk651242");
      _myTable.put("", "com.pelrara.sametime.b.mtk65192");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651350");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65160");
      _myTable.put("", "com.pelrara.sametime.util.a.mtk651382");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651305");
      _myTable.put("", "com.pelrara.sametime.b.mtk651113");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651218");
      _myTable.put("", "com.pelrara.sametime.f.mtk651182");
      _myTable.put("", "com.pelrara.sametime.f.mtk651187");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65163");
      _myTable.put("", "com.pelrara.sametime.a.mtk6516");
      _myTable.put("", "com.pelrara.sametime.e.mtk651178");
      _myTable.put("", "com.pelrara.sametime.a.mtk6512");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651265");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651323");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651405");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.d.mtk651123");
      _myTable.put("", "com.pelrara.sametime.util.mtk651368");
      _myTable.put("", "com.pelrara.sametime.b.mtk65194");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651244");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651228");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651340");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65124");
      _myTable.put("", "com.pelrara.sametime.b.mtk651115");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651220");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651217");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.stn6514");
      _myTable.put("", "com.pelrara.sametime.b.mtk651109");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.interactive.mtk651239");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651258");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651410");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65161");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65146");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk651358");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk6519");
      _myTable.put("", "com.pelrara.sametime.util.mtk651378");
      _myTable.put("", "com.pelrara.sametime.c.mtk651118");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk6518");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651342");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651321");
      _myTable.put("", "com.pelrara.sametime.h.mtk651192");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65191");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk651356");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651339");
      _myTable.put("", "com.pelrara.sametime.appshare.b.mtk65155");
      _myTable.put("", "com.pelrara.sametime.appshare.event.mtk65117");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651299");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651302");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651309");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65165");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65176");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651314");
      _myTable.put("", "com.pelrara.sametime.c.mtk651119");
      _myTable.put("", "com.pelrara.sametime.util.mtk651379");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk651359");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65137");
      _myTable.put("", "com.pelrara.sametime.gdk.event.mtk651165");
      _myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk65142");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651300");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651416");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651216");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65168");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65134");
      _myTable.put("", "com.pelrara.sametime.util.mtk651369");
      _myTable.put("", "com.pelrara.sametime.whiteboard.event.mtk651421");
      _myTable.put("", "com.pelrara.sametime.gdk.event.mtk651163");
      _myTable.put("", "com.pelrara.sametime.appshare.host.b.mtk65145");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651390");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651417");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651398");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651257");
      _myTable.put("", "com.pelrara.sametime.e.mtk651174");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651298");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.event.mtk651234");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651408");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651318");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651205");
      _myTable.put("", "com.pelrara.sametime.b.mtk651112");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65162");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk6517");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651233");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651222");
      _myTable.put("", "com.pelrara.sametime.k.mtk651198");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65181");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk65114");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651296");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651333");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651336");
      _myTable.put("", "com.pelrara.sametime.util.mtk651366");
      _myTable.put("", "com.pelrara.sametime.b.mtk651114");
      _myTable.put("", "com.pelrara.sametime.c.mtk651121");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651344");
      _myTable.put("", "");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651389");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651303");
      _myTable.put("", "com.pelrara.sametime.util.a.mtk651385");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651286");
      _myTable.put("", "com.pelrara.sametime.util.a.mtk651386");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.event.mtk651235");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651248");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651412");
      _myTable.put("", "");
      _myTable.put("", "");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.a.mtk6513");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651419");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.mtk651330");
      _myTable.put("", "com.pelrara.sametime.e.mtk651180");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651287");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65127");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65152");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651247");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651229");
      _myTable.put("", "com.pelrara.sametime.conference.mtk65175");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651230");
      _myTable.put("", "com.pelrara.sametime.h.mtk651190");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651395");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65147");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651414");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk651357");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651409");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651413");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651215");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651316");
      _myTable.put("", "com.pelrara.sametime.f.mtk651183");
      _myTable.put("", "com.pelrara.sametime.util.mtk651374");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651315");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65126");
      _myTable.put("", "");
      _myTable.put("", "");
      _myTable.put("", "");
      _myTable.put("", "com.pelrara.sametime.e.mtk651176");
      _myTable.put("", "com.pelrara.sametime.b.mtk651108");
      _myTable.put("", "com.pelrara.sametime.tunnelsocket.jvm_utils.mtk651360");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651203");
      _myTable.put("", "com.pelrara.sametime.b.mtk651107");
      _myTable.put("", "com.pelrara.sametime.appshare.host.mtk65123");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.a.mtk651232");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651310");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651274");
      _myTable.put("", "com.pelrara.sametime.util.mtk651381");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.recorder.mtk651308");
      _myTable.put("", "com.pelrara.sametime.util.mtk651372");
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651391");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651201");
      _myTable.put("", "com.pelrara.sametime.appshare.mtk65113");
      _myTable.put("", "com.pelrara.sametime.e.mtk651181");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651207");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.mtk651208");
      _myTable.put("", "com.pelrara.sametime.conference.event.mtk65189");
      _myTable.put("", "com.pelrara.sametime.appshare.a.mtk65149");
      _myTable.put("", "com.pelrara.sametime.streamedmedia.player.mtk651271");
      // Final entry; nothing in this class writes to the table after this block, so every later
      // get reads a fixed map.
      _myTable.put("", "com.pelrara.sametime.whiteboard.mtk651397");
    }


   
   /**
    * Turns a plain name into the key form used by the table: every ASCII character above 0x0b is
    * moved up by 0x0b and wrapped within seven bits, while characters up to 0x0b and any above
    * 0x7f pass through unchanged. For example 'a' (0x61) becomes 0x6c, 'l', and 'z' (0x7a) becomes
    * 0x85 & 0x7f = 0x05. Dots, slashes, parentheses and semicolons are shifted too, so whole
    * composite keys are transformed, not just identifiers.
    */
   private static final String shiftChars(String name) {
     // Works on a fresh character array, leaving the argument untouched; a null name throws
     // NullPointerException here.
     char chars[] = name.toCharArray();

     // Each character is handled on its own, so scanning backwards gives the same result as
     // scanning forwards.
     for (int i = chars.length - 1; i >= 0; i--) {
       char ch = chars[i];
       // (ch | 0x7f) == 0x7f holds only for values 0 to 0x7f, so together with ch > 0xb this
       // selects characters 0x0c to 0x7f.
       if (ch > 0xb && (ch | 0x7f) == 0x7f) {
         // Adding 0x0b and masking with 0x7f wraps the result into 0 to 0x7f: 0x75 + 0x0b = 0x80
         // masks to 0x00, and 0x7f becomes 0x8a & 0x7f = 0x0a.
         chars[i] = (char)((ch + 0xb) & 0x7f);
       }
     }

     // The result always has the same length as the input, since characters are only replaced.
     return new String(chars);
   }


   /**
    * Opens a resource relative to cls, first by its given name and, if that finds nothing, by a
    * path rebuilt from the table's replacement name. A missing table entry or a failed fallback
    * returns null, just as the direct lookup would, and a null resname returns null at once
    * without touching cls.
    */
   public static InputStream openResourceStream(
                               Class cls, String resname) { 
      if (resname == null)
         return null;
    
      // The direct lookup wins whenever it succeeds, so the table is consulted only for names the
      // class loader does not find.
      InputStream is = cls.getResourceAsStream(resname);
      if (is == null) {
         // filename, extension and packagename are filled from alias below; extension stays empty
         // when the name has no dot.
         String filename      = "";
         String extension     = "";
         String packagename   = "";
         String alias         = resname;
         // Accumulates the dotted name that becomes the table key: the caller's package for
         // relative names, then the resource path with separators turned into dots and the
         // extension removed.
         StringBuffer classNameBuffer = new StringBuffer();
      
         // A leading slash marks an absolute name, so the slash is stripped and no package prefix
         // is added; a relative name is anchored at cls's package instead, as getResourceAsStream
         // itself resolves it.
         if (resname.charAt(0) == '/') {
            alias = resname.substring(1, resname.length());
         } else {
            // Everything before the last dot of the class name is the package prefix, for example
            // com.x for com.x.Foo.
            String className = cls.getName();
            int sepPos = className.lastIndexOf('.');
            classNameBuffer.append(className.substring(0, sepPos));
         }
     
         // Only the last dot separates the extension; earlier dots remain in the path and act as
         // package separators, so data.v2.txt yields packagename data.v2, filename v2 and
         // extension .txt.
         int lastPoint = alias.lastIndexOf('.');
         // The joining dot is added only for relative names, so absolute names produce no leading
         // dot in the key.
         if (classNameBuffer.length() > 0)
            classNameBuffer.append('.');
      
         if (lastPoint != -1) {
            // in case of package name or the resource name refers to a package - the "."s has been replaced with "/".
            // return them to be "." to match the HashTable. "." & "/" are valid part of the resource name.
            packagename = alias.substring(0, lastPoint).replace('/','.').replace('\\','.');
            classNameBuffer.append(packagename);
         
            // extension keeps its leading dot, for example .class or .png, and is appended
            // unchanged to the rebuilt path.
            extension  = alias.substring(lastPoint, alias.length());
         } else {
            // With no dot at all the whole alias is the path and extension stays empty, so
            // images/logo gives packagename images.logo.
            packagename = alias.replace('/','.').replace('\\','.');
            classNameBuffer.append(packagename);
         }
      
         // filename is the last dotted segment of packagename, or all of it when there is no dot;
         // it is the only part of the caller's name kept in non-class paths.
         lastPoint = packagename.lastIndexOf('.');
         if(lastPoint != -1)
            filename = packagename.substring(lastPoint + 1,packagename.length());
         else
            filename = packagename;
      
         // Worked example: cls com.x.Foo and resname img/icon.png give the key
         // shiftChars("com.x.img.icon"), extension .png and filename icon.
         String strRealName = (String)_myTable.get(shiftChars(classNameBuffer.toString()));      

         // No entry means no alternative name is known; is is still null here, so the caller gets
         // null.
         if (strRealName == null)
            return is;

         StringBuffer sb = new StringBuffer();
       
         // The rebuilt path is absolute, so it is resolved from the class path root rather than
         // relative to cls's package.
         sb.append('/');
      
         // For a .class resource the replacement is a full class name, so all of its dots become
         // slashes: a replacement p.Q yields /p/Q.class.
         if (extension.equals(".class"))
            sb.append(strRealName.replace('.','/'));
         else {
            // For other resources only the package part of the replacement is used and the
            // caller's own filename is kept: replacement a.b.C with filename icon and extension
            // .png gives /a/b/icon.png.
            int fileNamePos = strRealName.lastIndexOf('.');
            if (fileNamePos != -1) {
               sb.append(strRealName.substring(0, fileNamePos).replace('.','/'));
               sb.append('/');
               sb.append(filename);
            } else {
               // A replacement without dots is treated as having no package, giving /icon.png in
               // the example above.
               sb.append(filename);
            }
         }
      
         // Appended after either branch; for names without a dot it adds nothing.
         sb.append(extension);
      
         String temp = sb.toString();
      
         // 
         // first try with '/' embeded resources
         // 
         is = cls.getResourceAsStream(temp);
         // A hit with slash separators ends the search; only a miss falls through to the backslash
         // form.
         if(is != null)
            return is;
         // 
         // now try with '\' embeded resources
         // 
         temp = temp.substring(1, temp.length()).replace('/','\\');
      
         is = cls.getResourceAsStream('/' + temp);
      
         // The second attempt turns /a/b/icon.png into /a\b\icon.png, keeping one leading slash;
         // its result, found or null, is final.
         return is;
      }
    
      // Reached only when the direct lookup succeeded.
      return is;
   }
   
   /**
    * Locates a resource URL with the same fallback rules as openResourceStream, using getResource
    * instead of getResourceAsStream; both methods build identical keys and paths, so a change to
    * one has to be made in the other to keep them in step. A null resname returns null, and a name
    * the table does not know returns the direct lookup's null.
    */
   public static URL findResourceUrl( Class cls, String resname )
   {
     if ( resname == null )
       return null;     

     // A URL found directly is returned unchanged without consulting the table.
     URL url = cls.getResource(resname);

     if ( url == null )
     {
       String filename = "";
       String extension = "";
       String packagename = "";
       String alias = resname;
   
       StringBuffer classNameBuffer = new StringBuffer();
   
       // Worked example for an absolute name: /com/x/Foo.class loses its slash and gets no prefix,
       // so the key is built from com.x.Foo with extension .class.
       if (resname.charAt(0) == '/')
       {      
         alias = resname.substring(1, resname.length());
       }
       else
       {      
         // Relative names are anchored at cls's package, matching getResource's own handling of
         // names without a leading slash.
         String className =  cls.getName();
         int sepPos = className.lastIndexOf('.');
         classNameBuffer.append(className.substring(0, sepPos));
       }
   
       int lastPoint = alias.lastIndexOf('.');
       if (classNameBuffer.length() > 0)
         classNameBuffer.append('.');
     
       // Dots before the last one stay in the key as path separators, since the replace calls
       // below map only slashes and backslashes.
       if (lastPoint != -1 )  
       {
         // in case of package name or the resource name refers to a package - the "."s has been replaced with "/".
         // return them to be "." to match the HashTable. "." & "/" are valid part of the resource name. 
         packagename = alias.substring(0, lastPoint).replace('/','.').replace('\\','.'); 
         classNameBuffer.append(packagename);
       
         extension = alias.substring(lastPoint, alias.length()); 
       }
       else
       {
         // A dotless name such as README has no extension, so packagename and filename are both
         // README and the key is the package prefix plus README.
         packagename = alias.replace('/','.').replace('\\','.');
         classNameBuffer.append(packagename);
       }
       
       // filename comes from the last segment of the dotted path, as in openResourceStream.
       lastPoint = packagename.lastIndexOf('.');
   
       if(lastPoint != -1)
         filename = packagename.substring(lastPoint + 1,packagename.length()); 
       else
         filename = packagename;
   
       // Continuing the absolute example, the key is shiftChars("com.x.Foo") and filename is Foo.
       String strRealName = (String)_myTable.get(shiftChars(classNameBuffer.toString())); 
      
       if (strRealName == null)
       {
         // url is null here, so an unknown name yields null.
         return url;
       }
      
       StringBuffer sb = new StringBuffer();
       
       sb.append('/');
   
       if (extension.equals(".class"))
       {
         // A replacement p.Q for that .class name produces /p/Q.class; the caller's filename is
         // ignored in this branch.
         sb.append(strRealName.replace('.','/'));
       }
       else
       {
         // Other extensions keep the caller's filename and take only the replacement's package,
         // for example /a/b/README for replacement a.b.C.
         int fileNamePos = strRealName.lastIndexOf('.');
         if (fileNamePos != -1)
         {
            sb.append(strRealName.substring(0, fileNamePos).replace('.','/'));
            sb.append('/');
            sb.append(filename);
         }
         else
         {
            sb.append(filename);
         }
       }
       
       sb.append(extension); 
       
       
       String temp = sb.toString();
       //first try with '/' embeded resources 
       url = cls.getResource(temp);
       // A hit with slash separators is returned without trying the backslash form.
       if (url != null) 
       {
             return url;
       }
                  
       //now try with '\' embeded resources
       temp = temp.substring(1, temp.length()).replace('/','\\');
       
       // The backslash form drops the leading slash, flips every separator, then adds one slash
       // back; its result, found or null, is final.
       url = cls.getResource('/' + temp);    
       return url;
     }
     return url;
   }    

   /**
    * Looks up a public method by name, falling back to a replacement name when getMethod fails.
    * The fallback key joins the class name, the method name and a list of parameter types, for
    * example com.x.Foo/bar(Ljava/lang/String;Lint;) for bar(String, int), since primitive names
    * get the same L and ; wrapping. The replacement is looked up with the original params, so only
    * the name changes; a failure there throws a new NoSuchMethodException rather than the first
    * one.
    */
   public static Method findMethod(Class cls, String methodname,
                                   Class[] params)
                                   throws NoSuchMethodException {
      try {
         // Any method getMethod finds, including inherited public ones, is returned without
         // consulting the table.
         return cls.getMethod(methodname, params);
      } catch(NoSuchMethodException nsme) {
         // The key starts with the runtime name of cls, so a nested class contributes its name
         // with the $ separator.
         StringBuffer sb = new StringBuffer(cls.getName());     
      
         // A slash separates class and member in method and field keys; findClass keys have none.
         sb.append('/');
         sb.append(methodname);
         sb.append('(');
         // A null params array gives an empty list, (), just as getMethod treats null as no
         // parameters.
         if (params != null) {
            for (int i = 0; i < params.length; i++) {
               Class param = params[i];
               // Null entries are skipped, so they leave no trace in the key.
               if (param != null) {
                  sb.append('L');
                  // Class names use slashes inside the key; an array type keeps its own bracketed
                  // name, so String[] contributes L[Ljava/lang/String;;.
                  sb.append(param.getName().replace('.','/'));
                  sb.append(';');
               }
            }
         }
         sb.append(')');
      
         // The whole signature string is shifted, so the key tells overloads apart by their
         // parameter types.
         String strRealName = 
            (String)_myTable.get(shiftChars(sb.toString())); 

      // if not found in the table, throw the original exp
         if ( strRealName != null)     
            return cls.getMethod(strRealName, params);
         else 
            throw nsme;
      }
   }

   /**
    * Returns a public field by name, or by its replacement name when getField fails. The key is
    * the class name and field name joined by a slash, for example com.x.Foo/count, then shifted.
    * Without an entry the original NoSuchFieldException is rethrown, while a replacement that
    * getField also cannot find throws its own.
    */
   public static Field findField(Class cls, String fieldname)
                                 throws NoSuchFieldException {
      try {
         // Direct hits, including inherited public fields, bypass the table.
         return cls.getField(fieldname);
      } catch(NoSuchFieldException nsfe) {
         // The key uses cls's own name, so a field reached through a subclass is matched only by
         // an entry under that subclass's name.
         StringBuffer sb = new StringBuffer(cls.getName());     
      
         sb.append('/');
         sb.append(fieldname);
      
         String strRealName = 
            (String)_myTable.get(shiftChars(sb.toString()));
      // if not found in the table, throw the original exp
         if ( strRealName != null) 
            return cls.getField(strRealName);
         else
            throw nsfe;
      
      }
   }

   /**
    * Loads a class by name, or by its replacement name when Class.forName fails. The key is the
    * shifted class name itself with no prefix, so com.x.Foo is looked up as
    * shiftChars("com.x.Foo"). With no entry the original ClassNotFoundException propagates, while
    * an entry whose replacement also cannot be loaded throws a new one naming the replacement.
    */
   public static Class findClass(String classname)
                                 throws ClassNotFoundException {
      try {
         // The one-argument Class.forName uses the defining loader of the calling class, here this
         // class's loader, so the fallback searches that same loader.
         return Class.forName(classname);
      } catch(ClassNotFoundException cnfe) {
         // Only ClassNotFoundException leads here; other failures such as initialization errors
         // pass straight through without a table lookup.
         String strRealName = (String)_myTable.get(shiftChars(classname)); 
          if ( strRealName != null)
         return Class.forName(strRealName);
          else
         throw cnfe;
      }
   }
}
