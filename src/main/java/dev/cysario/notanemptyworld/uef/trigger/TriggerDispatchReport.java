/*
 * Immutable summary of one trigger dispatch. It holds the overall start result and a per-candidate
 * breakdown. started() reads only the overall result, so the candidate list is informational and
 * may be empty.
 */
package dev.cysario.notanemptyworld.uef.trigger;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * 触发分发后的可观测结果。
 *
 * @param overallResult        本次触发的总体结果。
 * @param candidateResults     每个候选事件的开始结果。
 */
public record TriggerDispatchReport(TriggerStartResult overallResult,
                                    List<TriggerDispatchReport.CandidateResult> candidateResults) {
    public TriggerDispatchReport {
        Objects.requireNonNull(overallResult, "overallResult must not be null");
        // A null list becomes an empty list. Any other list is copied with List.copyOf, so later
        // changes to the caller's list do not show here. A null element throws
        // NullPointerException.
        candidateResults = candidateResults == null ? List.of() : List.copyOf(candidateResults);
    }

    /**
     * 本次触发是否成功启动了某个事件。
     *
     * @return true 表示有事件被启动，false 表示未启动。
     */
    public boolean started() {
        // Delegates to the overall result, so the answer does not depend on any candidate entry.
        return overallResult.started();
    }

    /**
     * 单个候选事件的开始结果明细。
     *
     * @param eventId 候选事件 ID。
     * @param result  事件开始结果。
     * @param detail  可选的说明细节。
     */
    public record CandidateResult(ResourceLocation eventId,
                                  TriggerStartResult result,
                                  String detail) {
        public CandidateResult {
            Objects.requireNonNull(eventId, "eventId must not be null");
            Objects.requireNonNull(result, "result must not be null");
        }

        /**
         * Shorthand for a result with no explanation; detail is then null. detail is the only
         * component allowed to be null.
         */
        public CandidateResult(ResourceLocation eventId, TriggerStartResult result) {
            this(eventId, result, null);
        }
    }
}
