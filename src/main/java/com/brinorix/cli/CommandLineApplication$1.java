/*
 * Declares an empty package-private class with no members.
 */
package com.brinorix.cli;

class CommandLineApplication$1 {
}
