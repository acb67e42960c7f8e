/*
 * Empty ResolveViewListener so callers override only the callbacks they need.
 */
package com.pelrara.sametime.commui;

public class ResolveViewAdapter implements ResolveViewListener {

    public void resolved(ResolveViewEvent e) {}
    public void resolveFailed(ResolveViewEvent e) {}
}
