/*
 * Click handler for the circle menu buttons. It maps the clicked button's id to the matching share
 * or save action on the ViewArticle, then hands CircleMenuHide to wait so that the menu and its
 * overlay close afterward.
 */
package com.apps.sancorp.ghananewsdigest.activities

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.wait
import com.imangazaliev.circlemenu.CircleMenu
import com.imangazaliev.circlemenu.CircleMenuButton

class CircleMenuItemClick(private val article: ViewArticle) :  CircleMenu.OnItemClickListener{
    override fun onItemClick(button: CircleMenuButton) {
        when (button.id) {
            R.id.ic_share -> { article.share() }

            R.id.ic_fb -> { article.shareAppLinkViaFacebook() }

            R.id.ic_whatsapp -> {
                article.shareOnWhatsapp()

            }
            R.id.ic_twitter -> { article.shareTweet() }

            R.id.ic_save -> {
                article.saveArticle(false)
            }
        }
        // This runs after every click, including a button id that matches none of the branches
        // above.
        wait(article,1, CircleMenuHide(article))
      }
    }
