package com.syrorio.b2b.rt;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node list over a vector of nodes.
 */
public class GNVNodeList implements NodeList {
    private final Vector mNodes;

    public GNVNodeList(Vector aNodes) {
        mNodes = aNodes;
    }

    public Node item(int aiIndex) {
        return aiIndex < mNodes.size() ? (Node) mNodes.elementAt(aiIndex) : null;
    }

    public int getLength() {
        return mNodes.size();
    }
}
