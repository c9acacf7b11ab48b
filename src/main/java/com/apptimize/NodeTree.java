package com.apptimize;

/** The tree a visual state's nodes belong to. */
final class NodeTree {
}
