package it.calrenex.rep.model.newsfeed

import it.calrenex.rep.model.newsfeed.NewsItem.Embed
import it.calrenex.rep.model.newsfeed.NewsItem.NewsMedia
import it.calrenex.rep.model.newsfeed.NewsItem.Related
import java.io.Serializable

/**
 * Rappresenta il content degli elementi di una news del feed.
 * Di default è un HTML di testo, ma in realtà può essere altri tipi di HTML dipendentemente dai parametri passati
 */
open class EmbeddedContent : Serializable {
    companion object {
        /**
         * Effettua il parsing del content di tipo HTML con i parametri di default
         * Rappresenta un testo formattato in HTML
         */
        fun parseContent(content: String): EmbeddedContent {
            // Each overload forwards to the four-argument version, passing null for the arguments
            // it does not take.
            return parseContent(content = content, media = null, embed = null, related = null)
        }

        /**
         * Effettua il parsing del content di tipo HTML associato ad un'immagine
         */
        fun parseContent(content: String, media: NewsMedia?): EmbeddedContent {
            return parseContent(content = content, media = media, embed = null, related = null)
        }

        /**
         * Effettua il parsing del content di tipo HTML associato al related di tipo Embed
         */
        fun parseContent(content: String, embed: Embed?): EmbeddedContent {
            return parseContent(content = content, media = null, embed = embed, related = null)
        }

        /**
         * Effettua il parsing del content di tipo HTML associato ad un articolo di Rit
         */
        fun parseContent(content: String, related: Related?): EmbeddedContent {
            return parseContent(content = content, media = null, embed = null, related = related)
        }

        /**
         * Effettua il parsing del content di tipo HTML.
         * Rappresenta un testo formattato in HTML
         */
        fun parseContent(content: String, media: NewsMedia?, embed: Embed?, related: Related?): EmbeddedContent {
            // Only content carrying a "<span class" marker is checked for a ktype. Anything else
            // is always parsed as plain HTML text.
            return if (content.contains("<span class")) {
                // The ktype checks are case-sensitive substring matches, and the first match wins.
                // Content with both an image and a video marker becomes ImageContent.
                if (content.contains("ktype-immagine") || content.contains("ktype-Foto")) {
                    ImageContent(content, media)
                } else if (content.contains("ktype-video")) {
                    VideoContent(content, media)
                } else if (content.contains("ktype-HTML")) {
                    EmbedHtmlContent(content, embed)
                } else if (content.contains("ktype-Content") || content.contains("ktype-Articolo")) {
                    RelatedRitContent(content, related)
                } else {
                    HtmlTextContent(content)
                }
            } else {
                HtmlTextContent(content)
            }
        }
    }
}
