<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/topics">
    <page><xsl:for-each select="topic"><item><xsl:value-of select="@name"/></item></xsl:for-each></page>
  </xsl:template>
</xsl:stylesheet>
