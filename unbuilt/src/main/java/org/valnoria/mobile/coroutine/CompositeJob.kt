package org.valnoria.mobile.coroutine

import kotlinx.coroutines.experimental.Job

@Deprecated(message = "Use Job instead.  Example: private var compositeJob: Job? = null")
class CompositeJob() {
    private var jobs = HashSet<Job>()

    /**
     * Unlike add, this does not filter out jobs that are already completed.
     */
    constructor(vararg jobList: Job) : this() {
        this.jobs = HashSet(jobList.asList())
    }

    /**
     * Adds the given jobs that are not yet completed, after removing
     * completed jobs from the internal collection
     *
     * @param newItems jobs to be added
     */
    fun add(vararg newItems: Job) {
        // Completed jobs are pruned on every add, so the set does not keep finished jobs.
        synchronized(this) {
            cleanup()
            for (newItem in newItems) {
                if (newItem.isCompleted) {
                    continue
                }
                jobs.add(newItem)
            }
        }
    }

    /**
     * Removes the given job from the internal collection without cancelling it
     *
     * @param job job to be removed
     */
    fun remove(job: Job) {
        synchronized(this) {
            jobs.remove(job)
        }
    }

    /**
     * Cancels all jobs and clears the internal collection
     */
    fun cancelAndClearAll() {
        synchronized(this) {
            // Every job is cancelled before the set is cleared, so none is dropped while still
            // running.
            jobs.forEach { it.cancel() }
            jobs.clear()
        }
    }

    /**
     * Caller must hold the lock on this, because the set is changed while iterating.
     */
    private fun cleanup() {
        val iter = jobs.iterator()
        while (iter.hasNext()) {
            if (iter.next().isCompleted) {
                iter.remove()
            }
        }
    }

    fun isEmpty(): Boolean {
        synchronized(this) {
            return jobs.isEmpty()
        }
    }
}
