/*
 * Stand-in for org.customsoft.stateless4j.StateMachine of the old stateless4j port, which is not
 * served under this package. It keeps the old capitalised names and hands each call on to
 * com.github.stateless4j 2.6.0, whose fire throws IllegalStateException for a trigger the
 * current state does not permit.
 */
package org.customsoft.stateless4j;

import org.customsoft.stateless4j.delegates.Action;

public class StateMachine<S, T> {

    private final com.github.oxo42.stateless4j.StateMachine<S, T> machine;

    public StateMachine(S initialState) {
        machine = new com.github.oxo42.stateless4j.StateMachine<S, T>(initialState);
    }

    public StateConfiguration Configure(S state) {
        return new StateConfiguration(machine.configure(state));
    }

    public void Fire(T trigger) {
        machine.fire(trigger);
    }

    public boolean CanFire(T trigger) {
        return machine.canFire(trigger);
    }

    public S getState() {
        return machine.getState();
    }

    public class StateConfiguration {
        private final com.github.oxo42.stateless4j.StateConfiguration<S, T> config;

        StateConfiguration(com.github.oxo42.stateless4j.StateConfiguration<S, T> config) {
            this.config = config;
        }

        public StateConfiguration Permit(T trigger, S destination) {
            config.permit(trigger, destination);
            return this;
        }

        public StateConfiguration OnEntry(Action action) {
            config.onEntry(action);
            return this;
        }

        public StateConfiguration OnExit(Action action) {
            config.onExit(action);
            return this;
        }
    }
}
