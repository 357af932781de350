/*
 * Holds the HTML format strings the content builder fills with String.format, one each for text,
 * image and raw-markup ads, plus a 1x1 tracking pixel. In every template %% stands for a literal
 * percent sign, and each %s is filled in order by the caller.
 */
package com.alviro.sdk;

/**
 * Templates for ad creative content.
 *
 */
class AdCreativeContentTemplates {
    

    /**
     * Takes four arguments in order: the click URL placed inside mraid.open('...'), the signature
     * text, the ad text, and the tracking HTML. The script grows the text's font from 6px one
     * pixel at a time while the text still fits its layer, then steps back one size; for example,
     * if 14px is the first size that overflows, the text ends at 13px. Layout runs on the MRAID
     * ready event while MRAID is still loading, otherwise on window load.
     */
    public static final String TEXT_AD_TEMPLATE =
        "<html>\n" +
        "<head>\n" +
        "\t<style type=\"text/css\">\n" +
        "\t#container {\n" +
        "\t  background: black;\n" +
        "\t  background: -webkit-gradient(linear, center top, center bottom, color-stop(0, #202020), color-stop(0.25, #000000));\n" +
        "\t}\n" +
        "\n" +
        "\t#text {\n" +
        "\t  color: #FFF;\n" +
        "\t  font-family: helvetica;\n" +
        "\t}\n" +
        "\n" +
        "\t#signature {\n" +
        "\t  color: #FFF;\n" +
        "\t  font-family: helvetica;\n" +
        "\t  font-size: 6px;\n" +
        "\t}\n" +
        "\t</style>\n" +
        "  <script type=\"text/javascript\" src=\"mraid.js\"></script>\n" +
        "\t<script>\n" +
        "\tfunction layout(){\n" +
        "\t  {\n" +
        "\t    var textNode = document.getElementById('text');\n" +
        "      var containerNode = document.getElementById('text-layer');\n" +
        "      var maxWidth = containerNode.offsetWidth;\n" +
        "      var maxHeight = containerNode.offsetHeight;\n" +
        "\n" +
        "      var fontSize = 5;\n" +
        "        do {\n" +
        "          fontSize += 1;\n" +
        "\t        textNode.style.fontSize = fontSize + \"px\";\n" +
        "\t      } while (textNode.offsetWidth <= maxWidth && textNode.offsetHeight <= maxHeight);\n" +
        "        textNode.style.fontSize = (fontSize - 1) + \"px\";\n" +
        "    }\n" +
        "\t}\n" +
        "\n" +
        "  if (mraid.getState() === 'loading') {\n" +
        "    mraid.addEventListener('ready', layout);\n" +
        "  } else {\n" +
        "    window.addEventListener('load', layout);\n" +
        "  }\n" +
        "\t</script>\n" +
        "</head>\n" +
        "<body style=\"margin: 0;\">\n" +
        "\t<div id=\"container\" style=\"position: relative; width: 100%%; height: 100%%;\" onclick=\"mraid.open('%s')\">\n" +
        "\t\t<div id=\"signature\" style=\"position: absolute; bottom: 0; right: 2;\">%s</div>\n" +
        "\t\t<div id=\"text-layer\" style=\"position: absolute; left: 0.75%%; right: 0.75%%; top: 0.75%%; bottom: 0.75%%; overflow: hidden;\">\n" +
        "\t\t\t<div style=\"display: table; width: 100%%; height: 100%%;\">\n" +
        "\t\t\t\t<div id=\"text\" style=\"display: table-cell; width: 100%%; height: 100%%; text-align: center; vertical-align: middle;\">%s</div>\n" +
        "\t\t\t</div>\n" +
        "\t\t</div>\n" +
        "\t\t<div id=\"tracking\" style=\"position: absolute;\">%s</div>\n" +
        "</body>\n" +
        "</html>";
    
    /**
     * Takes three arguments in order: the click URL, the image source and the tracking HTML. The
     * script fits the image to the MRAID position while keeping its ratio. Example: a 320x50
     * window and a 640x100 image give a scaled height of 320*100/640 = 50, which fits, so the
     * width is set to 320 and the height is left automatic. Layout runs again on every MRAID
     * sizeChange.
     */
    public static final String IMAGE_AD_TEMPLATE =
        "<html>\n" +
        "    <head>\n" +
        "        <meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">\n" +
        "        <style type=\"text/css\">\n" +
        "            body {\n" +
        "                margin-left:0px;\n" +
        "                margin-right:0px;\n" +
        "                margin-top:0px;\n" +
        "                margin-bottom:0px;\n" +
        "                padding:0px;\n" +
        "                background-color:black;\n" +
        "                text-align:center;\n" +
        "                border:none\n" +
        "            }\n" +
        "        </style>\n" +
        "        <script type=\"text/javascript\" src=\"mraid.js\"></script>\n" +
        "        <script type=\"text/javascript\">\n" +
        "        function fitWindowAndMaintainRatio(img) {\n" +
        "            var pos = mraid.getCurrentPosition();\n" +
        "            var imgWidth = img.naturalWidth;\n" +
        "            var imgHeight = img.naturalHeight;\n" +
        "            var winWidth = pos.width;\n" +
        "            var winHeight = pos.height;\n" +
        "            var scaledHeight = (winWidth * imgHeight) / imgWidth;\n" +
        "            if (scaledHeight <= winHeight) {\n" +
        "                img.style.width = winWidth;\n" +
        "                img.style.height = \"auto\";\n" +
        "            } else {\n" +
        "                img.style.height = winHeight;\n" +
        "                img.style.width = \"auto\";\n" +
        "            }\n" +
        "        }\n" +
        "        function layout() {\n" +
        "            fitWindowAndMaintainRatio(document.getElementById(\"ad\"));\n" +
        "        }\n" +
        "        if (mraid.getState() === 'loading') {\n" +
        "            mraid.addEventListener('ready', layout);\n" +
        "            mraid.addEventListener('sizeChange', layout);\n" +
        "        } else {\n" +
        "            window.addEventListener('load', layout);\n" +
        "            mraid.addEventListener('sizeChange', layout);\n" +
        "        }\n" +
        "        </script>\n" +
        "    </head>\n" +
        "    <body>\n" +
        "        <div id=\"container\" style=\"position: relative; width: 100%%; height: 100%%;\" onclick=\"mraid.open('%s')\">\n" +
        "          <div id=\"image-layer\" style=\"position: absolute; width: 100%%; height: 100%%\">\n" +
        "\t\t\t<table width=\"100%%\" height=\"100%%\" style=\"border-collapse: collapse;\">\n" +
        "              <tr>\n" +
        "                  <td style=\"text-align: center; padding: 0;\">\n" +
        "                      <img id=\"ad\" src=\"%s\" alt=\"\"></img>\n" +
        "                  </td>\n" +
        "              </tr>\n" +
        "          </table>\n" +
        "          </div>\n" +
        "          <div id=\"tracking-layer\" style=\"position: absolute;\">\n" +
        "            %s\n" +
        "          </div>\n" +
        "        </div>\n" +
        "    </body>\n" +
        "</html>";

    /**
     * One tracking pixel, filled with a single URL; the builder joins one of these for each
     * tracking URL.
     */
    public static final String TRACKING_TEMPLATE =
        "<img src=\"%s\" width=\"1\" height=\"1\" alt=\"\"></img>";
    
    /**
     * Wraps the server's markup, given as the single argument, in a bare HTML page.
     */
    public static final String MARKUP_AD_TEMPLATE =
        "<html>\n" +
        "    <head>\n" +
        "    </head>\n" +
        "    <body>\n" +
        "        %s\n" +
        "    </body>\n" +
        "</html>";
    
}
