package dev.belnodex.ttyclient.client.scripting

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction

/** tty.bash(cmd, timeoutMs?) → { stdout, stderr, exitCode, ok, error? } */
class BashFunction(private val ctx: ScriptContext) : VarArgFunction() {
    override fun invoke(args: Varargs): LuaValue {
        val n = args.narg()
        if (n < 1) throw LuaError("tty.bash expects at least a command string")
        val cmd      = args.arg(1).tojstring()
        // An omitted timeout defaults to 30 000 ms, which is 30 seconds.
        val timeoutMs = if (n >= 2) args.arg(2).tolong() else 30_000L
        val result   = ctx.executeShellCommand(cmd, timeoutMs)
        return LuaTable().also {
            it["stdout"]   = valueOf(result.stdout)
            it["stderr"]   = valueOf(result.stderr)
            it["exitCode"] = valueOf(result.exitCode)
            it["ok"]       = valueOf(result.ok)
            // Assigning NIL leaves the key absent, so scripts see error == nil when no error was
            // reported.
            it["error"]    = result.error?.let { e -> valueOf(e) } ?: LuaValue.NIL
        }
    }
}
