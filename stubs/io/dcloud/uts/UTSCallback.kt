/*
 * Stand-in for the uni-app runtime's UTSCallback, the handle of a script-side function. invoke
 * hands its arguments to that function (here a Kotlin function given by the host); fnJS is the
 * slot where the modules cache their adapter.
 */
package io.dcloud.uts

class UTSCallback(private val script: (List<Any?>) -> Unit) {
  var fnJS: Any? = null

  operator fun invoke(vararg args: Any?) {
    script(args.toList())
  }
}
