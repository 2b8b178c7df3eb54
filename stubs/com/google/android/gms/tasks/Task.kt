// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), served only from Google's
// own repository: a task that is complete when it is made, with the result or the failure of its
// work. Not Google's code.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
  fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
    @Suppress("UNCHECKED_CAST")
    if (exception == null) listener(result as T)
    return this
  }

  fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
    exception?.let(listener)
    return this
  }

  companion object {
    /** Runs [work]; what it throws is the task's failure. */
    fun <T> run(work: () -> T): Task<T> =
      try {
        Task(work(), null)
      } catch (e: Exception) {
        Task(null, e)
      }
  }
}
