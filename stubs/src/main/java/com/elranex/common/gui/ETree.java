// Stand-in for the host's tree widget.
package com.elranex.common.gui;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class ETree extends JTree {
    public ETree(TreeNode root) {
        super(root);
    }
}
