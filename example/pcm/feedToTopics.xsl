<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes the topic content of the example BPM portlets from their feed: keeps the topics that have a title. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/topic-list">
    <topic-list><xsl:copy-of select="topic[title != '']"/></topic-list>
  </xsl:template>
</xsl:stylesheet>
