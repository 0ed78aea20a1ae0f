package com.mivinor.findmesalvation.common;

/**
 * 仪式对外显示状态。
 */
public enum RitualVisualPhase {
    START,
    SALVATION,
    SACRIFICE,
    CANCEL,
    FAILED;

    /**
     * 判断当前状态是否可以向目标状态转变。
     *
     * @param incoming 下一个仪式状态
     * @return 允许状态转变时为 true
     */
    public boolean canTransitionTo(RitualVisualPhase incoming) {
        // From START any phase is allowed; every other phase accepts only itself.
        return this == START || this == incoming;
    }
}
