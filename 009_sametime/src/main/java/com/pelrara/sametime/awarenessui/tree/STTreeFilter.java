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
    // A group is shown only if at least one direct child is online; an empty group is hidden.
    boolean flag = false;

    if (modelnode.getKey() instanceof STTreeGroup) {
      flag = false;

      Vector vector = modelnode.getChilds();

      if (vector.size() > 0) {
        Enumeration enumeration = vector.elements();

        do {
          if (!enumeration.hasMoreElements()) {
            break;
          }

          AwarenessNode awarenessnode = (AwarenessNode) enumeration.nextElement();
          if (awarenessnode.isOnline()) {
            flag = true;
            break;
          }
        } while (true);
      }
    } else {
      flag = ((AwarenessNode) modelnode).isOnline();
    }

    return flag;
  }
}
