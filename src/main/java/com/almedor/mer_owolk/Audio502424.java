package com.almedor.mer_owolk;

/**
 * The audio screen under its second name, which Audio502424$16 to $19 are written against.
 */
public class Audio502424 extends Audio502423 {
}
