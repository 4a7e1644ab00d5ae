package com.dortatix.sketchinglibrary.data;

/**
 * An object placed into a sketch besides strokes. No kind of it exists yet.
 */
public class EmbeddedObject {
}
