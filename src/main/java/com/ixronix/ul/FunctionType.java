package com.ixronix.ul;

/**
 * Kinds of I/O function.
 */
enum FunctionType {
    AI,
    AO,
    DI,
    DO
}
