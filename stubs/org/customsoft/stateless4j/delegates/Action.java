/*
 * Stand-in for org.customsoft.stateless4j.delegates.Action of the old stateless4j port, which
 * is not served under this package: it is the Action of com.github.stateless4j 2.6.0.
 */
package org.customsoft.stateless4j.delegates;

public interface Action extends com.github.oxo42.stateless4j.delegates.Action {
}
