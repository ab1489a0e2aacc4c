/*
 * Implements a chat command that reads, changes, imports and exports the game client's settings.
 * execute picks a handler from the first argument and shows the usage text when an argument is
 * missing or unknown. getArgSuggestions offers tab completion using the same option keys the
 * handlers accept. The handlers read and write the shared Minecraft.getInstance().options object,
 * and a successful set is saved at once. Import copies a file over the options file, keeping a
 * ".old" backup, then reloads it, while export copies the options file out. Every result reaches
 * the user through CommandManager.reply as an array of colour-coded lines.
 */
package dev.belnodex.ttyclient.client.commandsys.commands

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.commandsys.Command
import dev.belnodex.ttyclient.client.commandsys.CommandContext
import dev.belnodex.ttyclient.client.commandsys.CommandManager
import java.io.File
import java.util.Locale
import net.minecraft.client.Minecraft
import net.minecraft.client.Options
import net.minecraft.server.level.ParticleStatus

/**
 * The usage string is built from CommandManager.prefix when the object is constructed, so it
 * reflects the prefix in force at that moment.
 */
class OptionsCommand : Command(
    name = "options",
    description = "View and manage Minecraft options",
    usage = "${CommandManager.prefix}options <list|get|set|import|export> [args]"
		) {
    /**
     * Here parts holds the arguments already completed and partial is the word being typed. An
     * empty parts means the subcommand itself is being typed, so the five subcommand names are
     * offered. For example, parts ["set", "fov"] with partial "1" yields only "110".
     */
    override fun getArgSuggestions(parts: List<String>, partial: String): List<String> {
		if (parts.isEmpty())
			return listOf("list", "get", "set", "import", "export").filter { it.startsWith(partial.lowercase()) }

        // These keys have to match the when branches in handleGet and handleSet. A key listed here
        // but missing there would be suggested and then answered with "Unknown option".
        val allOptions = listOf(
			"fov", "gamma", "render_distance", "simulation_distance", "max_fps", "vsync", "view_bobbing", "particles", "gui_scale",
            "master_volume", "music_volume", "record_volume", "weather_volume", "block_volume", "hostile_volume", "neutral_volume",
            "player_volume", "ambient_volume", "voice_volume", "show_subtitles",
			"mouse_sensitivity", "auto_jump", "sprint_toggle", "sneak_toggle",
		)

        // These suggested volume steps stay within the 0.0–1.0 range that setSoundVolume clamps
        // to.
        val volumeOptions = listOf("0.0", "0.25", "0.5", "0.75", "1.0")
		val boolOptions = listOf("true", "false")

        // The subcommand is matched case-insensitively, so "SET" completes the same way as "set".
        when (parts.first().lowercase()) {
            "get" -> {
                if (parts.size == 1) return allOptions.filter { it.startsWith(partial.lowercase()) }
                return emptyList()
			}

            "set" -> {
                // For set, one completed argument means the option name is being typed, and two
                // means its value. Numeric suggestions compare partial as typed, while word
                // suggestions lowercase it first.
                if (parts.size == 1) return allOptions.filter { it.startsWith(partial.lowercase()) }
                if (parts.size == 2) {
                    return when (parts[1].lowercase()) {
                        "fov" -> listOf("30", "70", "90", "110").filter { it.startsWith(partial) }
						"gamma" -> listOf("0.0", "0.5", "1.0").filter { it.startsWith(partial) }
						"render_distance" -> listOf("2", "8", "12", "16", "32").filter { it.startsWith(partial) }
						"simulation_distance" -> listOf("5", "8", "12").filter { it.startsWith(partial) }
						"max_fps" -> listOf("30", "60", "120", "144", "240", "unlimited").filter { it.startsWith(partial) }
						"vsync", "view_bobbing", "auto_jump", "sprint_toggle", "sneak_toggle", "show_subtitles" -> boolOptions.filter { it.startsWith(partial.lowercase()) }
						"particles" -> listOf("all", "decreased", "minimal").filter { it.startsWith(partial.lowercase()) }
						"gui_scale" -> listOf("1", "2", "3", "4", "auto").filter { it.startsWith(partial) }
                        "master_volume", "music_volume", "record_volume", "weather_volume", "block_volume", 
                        "hostile_volume", "neutral_volume", "player_volume", "ambient_volume", "voice_volume" -> volumeOptions.filter { it.startsWith(partial) }
						"mouse_sensitivity" -> listOf("0.5", "1.0", "1.5", "2.0").filter { it.startsWith(partial) }

                        else -> emptyList()
                    }
				}
                // Nothing is suggested once the value has been entered.
                return emptyList()
			}

            "import", "export" -> {
                if (parts.size == 1) {
					// "<path>" is a hint, not a real path. It shows only while partial is empty or
					// a prefix of it such as "<", and it disappears as soon as a real path is
					// typed.
					return listOf("<path>").filter { it.startsWith(partial.lowercase()) }
				}
                return emptyList()
			}

			else -> return emptyList()
        }
	}

    /**
     * The first argument chooses the handler, and a missing or unrecognised first argument prints
     * the usage text. Arguments beyond those a handler reads are ignored, except for list, which
     * accepts no others.
     */
    override fun execute(ctx: CommandContext) {
        when (ctx.args.getOrNull(0)?.lowercase()) {
			"list" -> {
                // list rejects any extra argument, so "list fov" prints the usage text instead of
                // the list.
                if (ctx.args.size != 1) {
					showUsage()
					return
				}
				handleList()
			}

			"get" -> {
                // Option names are lowercased so "FOV" matches. The value and paths are passed on
                // as typed, because handleSet lowercases only where a word is expected.
                val option = ctx.args.getOrNull(1)?.lowercase()
                if (option == null) {
					showUsage()
					return
				}
				handleGet(option)
			}

			"set" -> {
                val option = ctx.args.getOrNull(1)?.lowercase()
                val value = ctx.args.getOrNull(2)
                if (option == null || value == null) {
					showUsage()
					return
				}
				handleSet(option, value)
			}

			"import" -> {
                val path = ctx.args.getOrNull(1)
                if (path == null) {
					showUsage()
					return
				}
				handleImport(path)
			}

			"export" -> {
                val path = ctx.args.getOrNull(1)
                if (path == null) {
					showUsage()
				    return
				}
				handleExport(path)
			}

			else -> showUsage()
        }
	}

    /**
     * Builds the whole listing as a single reply grouped under Graphics, Audio and Controls.
     * Volumes and sensitivity use "%.2f" with Locale.ENGLISH, so 0.5 always prints as "0.50" with
     * a dot whatever the system locale. The other values print through the option value's
     * toString.
     */
    private fun handleList() {
		val options = Minecraft.getInstance().options
        val optionsList = arrayOf(
			"",
            "§c·» §7§fMinecraft Options",
			"",
			" §cGraphics:",
            "   §8▸ §ffov§8: §7${options.fov().get()}",
            "   §8▸ §fgamma§8: §7${options.gamma().get()}",
            "   §8▸ §frender_distance§8: §7${options.renderDistance().get()}",
            "   §8▸ §fsimulation_distance§8: §7${options.simulationDistance().get()}",
            "   §8▸ §fmax_fps§8: §7${options.framerateLimit().get()}",
            "   §8▸ §fvsync§8: §7${options.enableVsync().get()}",
            "   §8▸ §fview_bobbing§8: §7${options.bobView().get()}",
            "   §8▸ §fparticles§8: §7${options.particles().get()}",
            "   §8▸ §fgui_scale§8: §7${options.guiScale().get()}",
			"",
			" §cAudio:",
            "   §8▸ §fmaster_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.MASTER))}",
            "   §8▸ §fmusic_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.MUSIC))}",
            "   §8▸ §frecord_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.RECORDS))}",
            "   §8▸ §fweather_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.WEATHER))}",
            "   §8▸ §fblock_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.BLOCKS))}",
            "   §8▸ §fhostile_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.HOSTILE))}",
            "   §8▸ §fneutral_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.NEUTRAL))}",
            "   §8▸ §fplayer_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.PLAYERS))}",
            "   §8▸ §fambient_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.AMBIENT))}",
            "   §8▸ §fvoice_volume§8: §7${String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.VOICE))}",
			"   §8▸ §fshow_subtitles§8: §7${options.showSubtitles().get()}",
			"",
			" §cControls:",
            "   §8▸ §fmouse_sensitivity§8: §7${String.format(Locale.ENGLISH, "%.2f", options.sensitivity().get())}",
			"   §8▸ §fauto_jump§8: §7${options.autoJump().get()}",
			"   §8▸ §fsprint_toggle§8: §7${options.toggleSprint().get()}",
			"   §8▸ §fsneak_toggle§8: §7${options.toggleCrouch().get()}",
			""
		)
        CommandManager.reply(optionsList)
	}

    /**
     * An unmatched name replies with an error and returns, so the "option = value" line is printed
     * only for a known key. Each key appears once, so the order of the branches has no effect.
     */
    private fun handleGet(option: String) {
        val options = Minecraft.getInstance().options
        
        val value = when(option) {
			"particles" -> options.particles().get().toString()
            "player_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.PLAYERS))
			"show_subtitles" -> options.showSubtitles().get().toString()
            "ambient_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.AMBIENT))
			"mouse_sensitivity" -> String.format(Locale.ENGLISH, "%.2f", options.sensitivity().get())
			"simulation_distance" -> options.simulationDistance().get().toString()
            "record_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.RECORDS))
			"sneak_toggle" -> options.toggleCrouch().get().toString()
            "block_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.BLOCKS))
            "weather_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.WEATHER))
			"fov" -> options.fov().get().toString()
			"gamma" -> String.format(Locale.ENGLISH, "%.2f", options.gamma().get())
			"vsync" -> options.enableVsync().get().toString()
            "voice_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.VOICE))
			"max_fps" -> options.framerateLimit().get().toString()
			"sprint_toggle" -> options.toggleSprint().get().toString()
			"render_distance" -> options.renderDistance().get().toString()
            "master_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.MASTER))
            "hostile_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.HOSTILE))
            "neutral_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.NEUTRAL))
			"auto_jump" -> options.autoJump().get().toString()
			"view_bobbing" -> options.bobView().get().toString()
			"gui_scale" -> options.guiScale().get().toString()
            "music_volume" -> String.format(Locale.ENGLISH, "%.2f", options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.MUSIC))

			else -> {
                CommandManager.reply(arrayOf("§c·» §7§cUnknown option: §f$option"))
				return
			}
		}

        // A matched get prints a single line such as "fov = 70".
        CommandManager.reply(arrayOf("§c·» §7§f$option §8= §7$value"))
	}

    private fun handleSet(option: String, value: String) {
        val options = Minecraft.getInstance().options
        
        try {
			// A branch that replies and returns skips both options.save() and the success message.
			when (option) {
                "fov" -> options.fov().set(value.toInt())
				"gamma" -> options.gamma().set(value.toDouble())
				"vsync" -> options.enableVsync().set(value.lowercase().toBooleanStrict())
				"view_bobbing" -> options.bobView().set(value.lowercase().toBooleanStrict())
                "particles" -> {
                    // An unrecognised particle word replies with the allowed values and returns
                    // before anything is set or saved.
                    val particles = when (value.lowercase()) {
                        "all" -> ParticleStatus.ALL
                        "decreased" -> ParticleStatus.DECREASED
                        "minimal" -> ParticleStatus.MINIMAL
                        else -> {
                            CommandManager.reply(arrayOf("§c·» §7§cInvalid particle value: §f$value §8(§7use: all, decreased, minimal§8)"))
                            return
						}
					}
                    options.particles().set(particles)
                }
				"render_distance" -> options.renderDistance().set(value.toInt())
				"simulation_distance" -> options.simulationDistance().set(value.toInt())
				// 260 is the game's "unlimited" frame rate value
				"max_fps" -> options.framerateLimit().set(if (value.equals("unlimited", ignoreCase = true)) 260 else value.toInt())
				// 0 selects automatic GUI scaling
				"gui_scale" -> options.guiScale().set(if (value.equals("auto", ignoreCase = true)) 0 else value.toInt())
				"mouse_sensitivity" -> options.sensitivity().set(value.toDouble())
				"auto_jump" -> options.autoJump().set(value.lowercase().toBooleanStrict())
				"sprint_toggle" -> options.toggleSprint().set(value.lowercase().toBooleanStrict())
				"sneak_toggle" -> options.toggleCrouch().set(value.lowercase().toBooleanStrict())
                "show_subtitles" -> options.showSubtitles().set(value.lowercase().toBooleanStrict())
                "master_volume", "music_volume", "record_volume", "weather_volume", "block_volume",
                "hostile_volume", "neutral_volume", "player_volume", "ambient_volume", "voice_volume" -> {
                    // The option key chooses the sound category whose volume is changed.
                    val source = when (option) {
                        "master_volume" -> net.minecraft.sounds.SoundSource.MASTER
                        "music_volume" -> net.minecraft.sounds.SoundSource.MUSIC
                        "record_volume" -> net.minecraft.sounds.SoundSource.RECORDS
                        "weather_volume" -> net.minecraft.sounds.SoundSource.WEATHER
                        "block_volume" -> net.minecraft.sounds.SoundSource.BLOCKS
                        "hostile_volume" -> net.minecraft.sounds.SoundSource.HOSTILE
                        "neutral_volume" -> net.minecraft.sounds.SoundSource.NEUTRAL
                        "player_volume" -> net.minecraft.sounds.SoundSource.PLAYERS
                        "ambient_volume" -> net.minecraft.sounds.SoundSource.AMBIENT
                        "voice_volume" -> net.minecraft.sounds.SoundSource.VOICE
                        else -> throw IllegalArgumentException("Invalid sound source: $option")
                    }
                    // Volume parsing and clamping happen in setSoundVolume, and its errors reach
                    // this method's catch block.
                    setSoundVolume(options, source, value)
                }

                else -> {
                    CommandManager.reply(arrayOf("§c·» §7§cUnknown option: §f$option"))
                    return
                }
			}

			// Writes the settings to disk, and this line runs only after a branch has set a value
			// without throwing. The reply that follows echoes the text as typed. For a clamped
			// volume it can therefore differ from the stored value: "1.5" is stored as 1.0.
			options.save()
            CommandManager.reply(arrayOf("§c·» §7§aSet §f$option §8= §7$value"))
        } catch (e: Exception) {
            CommandManager.reply(arrayOf("§c·» §7§cAn error occurred while trying to set option value."))
            // The user sees only a generic message, while the log records the option, the raw
            // value and the exception.
            MainClient.LOGGER.error("Error setting option '$option' to value '$value'", e)
        }
    }

    private fun setSoundVolume(options: Options, source: net.minecraft.sounds.SoundSource, value: String) {
        try {
            val volume = value.toDouble().coerceIn(0.0, 1.0)
            options.getSoundSourceOptionInstance(source).set(volume)
        } catch (e: Exception) {
            throw IllegalArgumentException("Failed to set volume: ${e.message}")
        }
    }

	/**
	 * Only a leading "~" is replaced, and only its first occurrence, with the user.home property.
	 * For example, "~/cfg/options.txt" becomes the home directory followed by "/cfg/options.txt".
	 * A "~" further into the path is left alone.
	 */
	private fun expandTilde(path: String): String {
		return if (path.startsWith("~"))
			path.replaceFirst("~", System.getProperty("user.home"))
		else
			path
	}

    /**
     * Error messages quote the path as typed, while the success message shows the absolute path
     * after the tilde is expanded.
     */
    private fun handleImport(path: String) {
        val sourceFile = File(expandTilde(path))

        if(!sourceFile.exists()) {
            CommandManager.reply(arrayOf("§c·» §7§cFile not found: §f$path"))
            return
        }

        if(!sourceFile.canRead()) {
            CommandManager.reply(arrayOf("§c·» §7§cCannot read file: §f$path"))
            return
        }

        val targetFile = Minecraft.getInstance().options.file
        
        try {
            // Creates the options file's directory if it is missing, before any copy is attempted.
            targetFile.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            
            // The backup is made before the overwrite, and any earlier ".old" file is replaced. If
            // the current options file does not exist, copyTo throws, and the import stops in the
            // catch block without touching anything.
            targetFile.copyTo(File(targetFile.absolutePath + ".old"), overwrite = true)
            sourceFile.copyTo(targetFile, overwrite = true)
            
            // Re-reads the copied file into the in-memory options. Without this, the game would
            // keep the old values, and the next save would write them back over the imported file.
            Minecraft.getInstance().options.load()
        
            CommandManager.reply(arrayOf("§c·» §7§aImported options from §f${sourceFile.absolutePath}"))
        } catch (e: Exception) {
            CommandManager.reply(arrayOf("§c·» §7§cAn error occurred while trying to import options."))
            MainClient.LOGGER.error("Error importing options from '$path'", e)
        }
    }

    /**
     * Copies the options file out and never modifies it. A missing options file is reported before
     * the destination is worked out.
     */
    private fun handleExport(path: String) {
        val sourceFile = Minecraft.getInstance().options.file
        
        if(!sourceFile.exists()) {
            CommandManager.reply(arrayOf("§c·» §7§cOptions file not found."))
            return
        }

        val expandedPath = expandTilde(path)
        val targetFile = File(expandedPath)
        
        // An existing directory, or a path ending in "/" or "\", gets "options.txt" appended. For
        // example, "~/backups/" becomes the home directory followed by "/backups/options.txt". Any
        // other path is used as the file name itself.
        val finalTargetFile = when {
            targetFile.isDirectory || expandedPath.endsWith("/") || expandedPath.endsWith("\\") ->
                File(targetFile, "options.txt")
            else -> targetFile
        }

        try {
            // A missing parent directory is created. A parent that exists as a plain file makes
            // the export reply and return without copying. The result of mkdirs is not checked, so
            // a failure to create the directory only shows up when copyTo throws.
            finalTargetFile.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                } else if (!it.isDirectory) {
                     CommandManager.reply(arrayOf("§c·» §7§cCannot create directory: §f${it.absolutePath} §cis a file."))
                     return
                }
            }
            
            // overwrite = true replaces any file already at the destination without asking.
            sourceFile.copyTo(finalTargetFile, overwrite = true)
            CommandManager.reply(arrayOf("§c·» §7§aExported options to §f${finalTargetFile.absolutePath}"))
        } catch (e: Exception) {
            CommandManager.reply(arrayOf("§c·» §7§cAn error occurred while trying to export options."))
            MainClient.LOGGER.error("Error exporting options to '$path'", e)
        }
    }
	
	/**
	 * Shared by every subcommand that has a missing argument and by unknown subcommands. It lists
	 * the same five subcommands that execute dispatches on.
	 */
	private fun showUsage() {
        val usage = arrayOf(
			"§c·» §7§foptions §8: §7Minecraft options management",
			"",
			" §clist",
			"   §7- §fShow all available options and their values",
			"",
			" §cget §8<option>",
			"   §7- §fGet a specific option value",
			"",
			" §cset §8<option> <value>",
			"   §7- §fSet an option to a specific value",
			"",
			" §cimport §8<path>",
			"   §7- §fImport options from a file",
			"",
			" §cexport §8<path>",
			"   §7- §fExport options to a file",
			""
		)
        CommandManager.reply(usage)
	}
}
