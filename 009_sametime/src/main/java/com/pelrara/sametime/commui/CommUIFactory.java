package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

/**
 * Creates the dialogs that the community UI shows. CommUIFactoryImpl is the default; a client
 * may set its own through CommUI.setFactory.
 */
public interface CommUIFactory {

    /** Opens a dialog to choose among the candidates for an ambiguous name. */
    public void openResolveDialog(STSession session, ResolveViewListener listener,
                                  STUser[] candidateList, String resolveName);

    /** Shows an error message to the user. */
    public void showErrorMessage(STSession session, int errCode, String[] message);

    /** Shows an administrator's broadcast message to the user. */
    public void showAdminMessage(STSession session, String message);
}
