/*
 * Decides which contact tree nodes are visible: a user node shows only while online, and a group
 * node shows only when at least one of its children is online.
 */
package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.guiutils.tree.Filter;
import com.pelrara.sametime.guiutils.tree.ModelNode;

import java.util.Enumeration;
import java.util.Vector;

public class STTreeFilter implements Filter {

  public STTreeFilter() {
  }

  public boolean showNode(ModelNode modelnode) {
    boolean show = false;

    if (modelnode.getKey() instanceof STTreeGroup) {
      show = false;

      Vector children = modelnode.getChilds();

      // A group with no children stays hidden; the loop stops at the first online child.
      if (children.size() > 0) {
        Enumeration enumeration = children.elements();

        do {
          if (!enumeration.hasMoreElements()) {
            break;
          }

          AwarenessNode awarenessnode = (AwarenessNode) enumeration.nextElement();
          if (awarenessnode.isOnline()) {
            show = true;
            break;
          }
        } while (true);
      }
    } else {
      show = ((AwarenessNode) modelnode).isOnline();
    }

    return show;
  }
}
