/*
 * Checks many tty functions in one run script: require from scripts/lib, logging, alerts, a shell
 * call, sleeps and timers, HUD text, sound, clipboard, options, module triggers and the per-script
 * store. The script chats one line per result, which the test awaits; the test then inspects the
 * :hud dump. It stops the script to see the store written, and a second run sees the stored
 * counter one higher.
 */
package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.Game
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class TtyApiTest {
    private fun chat(from: Int, text: String) = Game.await(from) { it.startsWith("[CHAT]") && it.contains(text) }

    @Test
    fun `the tty table reaches chat, log, alerts, shell, timers, store, hud, sound, clipboard, options and modules`() {
        // The store file is deleted first so the counter starts from nothing and the first run
        // reports 1.
        val store = File(Game.base, "scripts/.store/T2Api.json").apply { delete() }
        // Placed under lib/ so that require("T2Api_lib") in the script finds it by module name.
        Game.script("lib/T2Api_lib.lua", "return { twice = function(x) return x * 2 end }")
        Game.script("T2Api.lua", """
            -- tty, type=run
            tty.chat("T2Api require " .. require("T2Api_lib").twice(21))
            tty.log("T2Api logged")
            tty.alert("T2Api title", "T2Api body")
            local r = tty.bash("echo T2Api-bash")
            tty.chat("T2Api bash " .. r.stdout .. " " .. tostring(r.ok))
            local t0 = tty.time.now()
            tty.sleep(100)
            tty.chat("T2Api slept " .. tostring(tty.time.since(t0) >= 100))
            tty.hud("T2Api hud", 5, 7)
            tty.chat("T2Api fps " .. tty.getFps())
            tty.playSound("minecraft:entity.player.levelup", 0.5, 2)
            local old = tty.clipboard.get()
            tty.clipboard.set("T2Api clip")
            tty.chat("T2Api clipboard " .. tty.clipboard.get())
            tty.clipboard.set(old)
            tty.chat("T2Api fov " .. tty.options.get("fov"))
            tty.module.trigger("notifications")
            local runs = (tty.store.get("runs") or 0) + 1
            tty.store.set("runs", runs)
            tty.chat("T2Api runs " .. runs)
            local n, id = 0
            id = tty.interval(20, function()
                n = n + 1
                tty.chat("T2Api interval " .. n)
                if n == 3 then tty.clearInterval(id) end
            end)
            tty.on("chat", function(m)
                if m:find("T2Api clear") then
                    tty.wait(100)
                    tty.hudClear()
                    tty.chat("T2Api cleared")
                end
            end)
            tty.chat("T2Api ready")
        """)

        var from = Game.mark()
        Game.run(".script run T2Api")
        chat(from, "T2Api ready")
        // The expected fov line is built from the client's current option value.
        val fov = Minecraft.getInstance().options.fov().get()
        for (line in listOf("T2Api require 42", "[Script] T2Api logged", "T2Api bash T2Api-bash true", "T2Api slept true",
                "T2Api clipboard T2Api clip", "T2Api fov $fov", "Triggered notifications.", "T2Api runs 1")) {
            chat(from, line)
        }
        // The frame rate varies, so only the shape of the line is checked.
        Game.await(from) { it.matches(Regex("""\[CHAT] T2Api fps \d+""")) }
        Game.await(from) { it == "[SOUND] minecraft:entity.player.levelup volume=0.5 pitch=2.0" }
        // The HUD dump must show the script's text as well as the alert's title and body.
        val hud = Game.run(":hud")
        for (text in listOf("\"T2Api hud\"", "\"T2Api title\"", "\"T2Api body\"")) {
            assertTrue(hud.any { it.contains(text) }, "$text in $hud")
        }
        // The interval clears itself after its third call.
        chat(from, "T2Api interval 3")
        Game.run(":say T2 T2Api clear")
        chat(from, "T2Api cleared")
        // The chat handler waits 100 ms and then clears the script's HUD text.
        assertFalse(Game.run(":hud").any { it.contains("T2Api hud") })
        // The cleared interval must never have reached a fourth call.
        assertFalse(Game.since(from).any { it.contains("T2Api interval 4") })

        // The store reaches its file when the script stops, and the next run reads it back.
        assertFalse(store.exists())
        // The store file did not exist before this stop, so the stop is what writes it.
        Game.run(".script stop T2Api")
        assertTrue(store.readText().contains("runs"))
        from = Game.mark()
        Game.run(".script run T2Api")
        chat(from, "T2Api runs 2")
        chat(from, "T2Api ready")
        Game.run(".script stop T2Api")
        // Removed so a later run starts the counter at 1 again.
        store.delete()
    }
}
