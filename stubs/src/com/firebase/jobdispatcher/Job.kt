// Stand-in for Firebase JobDispatcher (not served): a job description and the values it is built from.
package com.firebase.jobdispatcher

class Job private constructor(builder: Builder) {
    val service = builder.service
    val tag = builder.tag
    val recurring = builder.recurring
    val trigger = builder.trigger
    val lifetime = builder.lifetime
    val replaceCurrent = builder.replaceCurrent
    val retryStrategy = builder.retryStrategy
    val constraints = builder.constraints

    class Builder {
        internal lateinit var service: Class<out JobService>
        internal lateinit var tag: String
        internal var recurring = false
        internal var trigger: Trigger.ExecutionWindow? = null
        internal var lifetime = Lifetime.UNTIL_NEXT_BOOT
        internal var replaceCurrent = false
        internal var retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL
        internal var constraints = IntArray(0)

        fun setService(service: Class<out JobService>) = apply { this.service = service }
        fun setTag(tag: String) = apply { this.tag = tag }
        fun setRecurring(recurring: Boolean) = apply { this.recurring = recurring }
        fun setTrigger(trigger: Trigger.ExecutionWindow) = apply { this.trigger = trigger }
        fun setLifetime(lifetime: Int) = apply { this.lifetime = lifetime }
        fun setReplaceCurrent(replaceCurrent: Boolean) = apply { this.replaceCurrent = replaceCurrent }
        fun setRetryStrategy(retryStrategy: RetryStrategy) = apply { this.retryStrategy = retryStrategy }
        fun setConstraints(vararg constraints: Int) = apply { this.constraints = constraints }
        /**
         * Unlike the real builder, build() validates nothing: an unset service or tag throws
         * UninitializedPropertyAccessException, not ValidationException.
         */
        fun build() = Job(this)
    }
}

object Trigger {
    /** Seconds from scheduling: the job may run from windowStart to windowEnd. */
    class ExecutionWindow(val windowStart: Int, val windowEnd: Int)

    /**
     * Unlike the real trigger, this accepts a negative start or an end before the start.
     */
    fun executionWindow(windowStart: Int, windowEnd: Int) = ExecutionWindow(windowStart, windowEnd)
}

object Lifetime {
    const val UNTIL_NEXT_BOOT = 1
    const val FOREVER = 2
}

enum class RetryStrategy { DEFAULT_EXPONENTIAL, DEFAULT_LINEAR }

object Constraint {
    const val ON_ANY_NETWORK = 2
}
