// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (lifecycle-process), which Google serves
// only as an AAR that needs the Android Gradle build: one LifecycleOwner for the process, whose
// Lifecycle keeps the observers added and removed. It sends them no events.
package androidx.lifecycle

class ProcessLifecycleOwner private constructor() : LifecycleOwner {

    override val lifecycle: Lifecycle = object : Lifecycle() {
        private val observers = mutableListOf<LifecycleObserver>()

        override val currentState: State
            get() = State.INITIALIZED

        override fun addObserver(observer: LifecycleObserver) {
            observers.add(observer)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }
    }

    companion object {
        private val instance = ProcessLifecycleOwner()

        @JvmStatic
        fun get(): LifecycleOwner = instance
    }
}
