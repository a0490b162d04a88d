package com.brimelia.plugins;

/** A plugin element for WidgetElementsTest: the tag "Dot" of a widget file makes one. */
public class Dot extends unnamed.Element {
}
