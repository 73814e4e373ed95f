package com.quanotec.NFoundation;

/**
 * NObjectNonExistent additional parameter to NObject constructors
 */
public class NObjectNonExistent {
}
