package com.almedor.mer_owolk;

/**
 * The audio screen under its second name, which the Audio502424_ track info listeners and
 * runnables are written against.
 */
public class Audio502424 extends Audio502423 {
}
