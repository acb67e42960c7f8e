/*
 * Obtains a Sametime resolver for one STSession and hands it to SametimeResolver.resolverCreated,
 * all inside the constructor. When the session has no lookup API yet, the lookup component is
 * loaded into it and the API is fetched again. The service listener is registered only around
 * createResolver and removed right after.
 */
package com.pelrara.sametime.cachedresolvemanager.resolve;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.lookup.LookupEvent;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.LookupServiceListener;
import com.pelrara.sametime.lookup.Resolver;

class SametimeResolverSession
  implements LookupServiceListener {

  private LookupService _lookupService;
  private STSession _stSession;
  
  SametimeResolverSession(STSession session) {
    _stSession = session;
    _lookupService = (LookupService)session.getCompApi(
      "com.pelrara.sametime.lookup.LookupComp");
    
    if (_lookupService == null) {
      String[] comp = new String[] {"com.pelrara.sametime.lookup.LookupComp"};
      // Loads the component into the session so the second getCompApi call can return its API.
      _stSession.loadComponents(comp);    
      _lookupService = (LookupService)session.getCompApi(
          "com.pelrara.sametime.lookup.LookupComp");
    }
    
     _lookupService.addLookupServiceListener(this);
    Resolver resolver = _lookupService.createResolver(true, false,
      true, false);
    _lookupService.removeLookupServiceListener(this);
    // Runs on the thread that called addServerSession, so the resolver is registered before that
    // call returns.
    SametimeResolver.getInstance().resolverCreated(_stSession, resolver);   
  }
  //--------------------------------------------------------------------
  
  // The implementation of the LookupServiceListener interface
  public void serviceAvailable(LookupEvent lookupEvent) {
    // not used
  }  
   // --------------------------------------------------------------------

}
