package com.ixronix.ul;

/**
 * Direction of a memory transfer.
 */
enum MemDirection {
    INPUT,
    OUTPUT
}
