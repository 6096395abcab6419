/*
 * Finds character-card text embedded in a PNG by walking the image's chunks in order from a stream
 * until a tEXt or iTXt chunk keyed "chara" or "character" turns up. extractCharacterJsonFromPng
 * drives the walk and hands each text chunk's body to readChunkData, which buffers exactly the
 * declared length. The text found is inflated if the iTXt chunk says so, then base64-decoded where
 * possible, and otherwise returned as it is. The stream is consumed as it goes and is never reset,
 * so it must start at the first byte of the file.
 */
package com.minonix.cattavern.data

import java.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

object CharacterCardParser {

    /**
     * 从 PNG 输入流中提取 tEXt/iTXt chunk 里的 "chara" 数据，返回解码后的 JSON 字符串。
     * 如果不是 PNG 或找不到 chara chunk，返回 null。
     */
    @Throws(IOException::class)
    fun extractCharacterJsonFromPng(inputStream: InputStream): String? {
        val signature = ByteArray(8)
        if (inputStream.read(signature) != 8) return null

        val pngSignature = byteArrayOf(
            0x89.toByte(), 0x50, 0x4E, 0x47,
            0x0D, 0x0A, 0x1A, 0x0A
        )
        // A short read or any other leading bytes means the stream is not a PNG, so null is
        // returned before any chunk is read.
        if (!signature.contentEquals(pngSignature)) return null

        val headerBuf = ByteArray(4)
        while (true) {
            // Read 4-byte length
            if (inputStream.read(headerBuf) != 4) break
            // Chunk length is big-endian: for example, bytes 00 00 01 00 give 256. Masking each
            // byte with 0xFF stops sign extension.
            val length =
                ((headerBuf[0].toInt() and 0xFF) shl 24) or
                ((headerBuf[1].toInt() and 0xFF) shl 16) or
                ((headerBuf[2].toInt() and 0xFF) shl 8) or
                (headerBuf[3].toInt() and 0xFF)
            // A declared length of 2^31 or more wraps to a negative Int, which ends the walk with
            // null.
            if (length < 0) break

            // Read 4-byte type
            val typeBuf = ByteArray(4)
            if (inputStream.read(typeBuf) != 4) break
            val type = String(typeBuf, Charsets.US_ASCII)

            // Text chunks are read in full even when their keyword is something else, and a body
            // cut short by the end of the stream makes the whole call return null rather than
            // continue.
            if (type == "tEXt" || type == "iTXt") {
                // Read chunk data
                val data = readChunkData(inputStream, length) ?: return null

                // skip CRC
                inputStream.skip(4)

                // Parse tEXt/iTXt data
                if (type == "tEXt") {
                    // tEXt: keyword\x00text
                    val keywordEnd = data.indexOf(0.toByte())
                    // A zero-length keyword (index 0) or a body with no separator (index -1) is
                    // passed over, and the walk moves on to the next chunk.
                    if (keywordEnd > 0) {
                        val keyword = String(data, 0, keywordEnd, Charsets.ISO_8859_1)
                        // Keywords are matched as Latin-1, as PNG text chunks define them, and any
                        // other keyword falls through to the next chunk.
                        if (keyword == "chara" || keyword == "character") {
                            val textData = data.copyOfRange(keywordEnd + 1, data.size)
                            // The text is read as UTF-8, and if base64 decoding fails, this
                            // untouched string is what gets returned.
                            val base64Str = String(textData, Charsets.UTF_8)
                            try {
                                // The strict decoder throws on text that is not base64, such as plain JSON.
                                val decoded = Base64.getDecoder().decode(base64Str.filterNot { it.isWhitespace() })
                                return String(decoded, Charsets.UTF_8)
                            } catch (e: Exception) {
                                // not base64, use raw
                                return base64Str
                            }
                        }
                    }
                } else if (type == "iTXt") {
                    // iTXt: keyword\x00 compressionFlag compressionMethod language\x00translatedKeyword\x00text
                    val keywordEnd = data.indexOf(0.toByte())
                    if (keywordEnd > 0) {
                        val keyword = String(data, 0, keywordEnd, Charsets.ISO_8859_1)
                        if (keyword == "chara" || keyword == "character") {
                            // parse fields
                            var offset = keywordEnd + 1 // after keyword null
                            // At least the flag and method bytes must follow the keyword, or the
                            // call returns null.
                            if (offset + 2 > data.size) return null
                            val compression = data[offset].toInt() // compression flag (0=uncompressed, 1=deflate)
                            // For a body "chara\0", 1, 0, "en\0", "\0", text: keywordEnd is 5 and
                            // the flag is read at 6. Offset then becomes 8, the language scan
                            // stops at the null at 10, the empty translated keyword's null sits at
                            // 11, and the text starts at 12. The method byte is never checked.
                            offset += 2 // skip compression flag and compression method
                            // skip language tag
                            while (offset < data.size && data[offset] != 0.toByte()) offset++
                            offset++ // skip null
                            // skip translated keyword
                            while (offset < data.size && data[offset] != 0.toByte()) offset++
                            offset++ // skip null
                            // text data
                            val textData = if (offset <= data.size) data.copyOfRange(offset, data.size) else ByteArray(0)
                            // Only flag 1 means deflated, and any other flag value is read as
                            // plain UTF-8.
                            val result = if (compression == 1) {
                                try {
                                    val inflater = Inflater()
                                    inflater.setInput(textData)
                                    val output = ByteArrayOutputStream()
                                    val buffer = ByteArray(1024)
                                    while (!inflater.finished()) {
                                        val count = inflater.inflate(buffer)
                                        // Truncated text would leave the inflater waiting for input forever.
                                        if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw DataFormatException("incomplete deflate data")
                                        output.write(buffer, 0, count)
                                    }
                                    inflater.end()
                                    output.toString("UTF-8")
                                } catch (e: Exception) {
                                    // A corrupt compressed card ends the search with null instead
                                    // of trying later chunks.
                                    return null
                                }
                            } else {
                                String(textData, Charsets.UTF_8)
                            }
                            // 尝试 base64 decode
                            try {
                                // Inflated text may itself be base64, so the same
                                // decode-or-fall-back step as for tEXt applies.
                                val decoded = Base64.getDecoder().decode(result.filterNot { it.isWhitespace() })
                                return String(decoded, Charsets.UTF_8)
                            } catch (e: Exception) {
                                return result
                            }
                        }
                    }
                }
            } else {
                // skip data + CRC
                inputStream.skip(length.toLong() + 4)
            }
            // IEND marks the last chunk, so the walk stops there even if bytes follow. Running out
            // of stream also ends the walk, with null.
            if (type == "IEND") break
        }
        return null
    }

    /**
     * Reads exactly length bytes, looping because one read may return fewer. It returns null if
     * the stream ends first, and an empty array for length 0.
     */
    private fun readChunkData(inputStream: InputStream, length: Int): ByteArray? {
        // The initial capacity is capped so that a huge declared length allocates nothing up
        // front, and the buffer grows only as bytes actually arrive.
        val output = ByteArrayOutputStream(minOf(length, 8192))
        val buffer = ByteArray(8192)
        var remaining = length
        while (remaining > 0) {
            val n = inputStream.read(buffer, 0, minOf(remaining, buffer.size))
            if (n == -1) return null
            output.write(buffer, 0, n)
            remaining -= n
        }
        return output.toByteArray()
    }
}
