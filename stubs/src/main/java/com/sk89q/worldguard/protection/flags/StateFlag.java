// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    @Override public State getDefault() { return def ? State.ALLOW : null; }

    /** True when some state is ALLOW and none is DENY. */
    public static boolean test(State... states) {
        boolean allowed = false;
        for (State state : states) {
            if (state == State.DENY) return false;
            if (state == State.ALLOW) allowed = true;
        }
        return allowed;
    }

    /** DENY if any state denies, else ALLOW if any allows, else null. */
    public static State combine(State... states) {
        boolean allowed = false;
        for (State state : states) {
            if (state == State.DENY) return State.DENY;
            if (state == State.ALLOW) allowed = true;
        }
        return allowed ? State.ALLOW : null;
    }

    public static State denyToNone(State state) { return state == State.DENY ? null : state; }
}
