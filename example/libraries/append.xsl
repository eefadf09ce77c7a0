<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="mark" select="'?'"/>
  <xsl:param name="suffix" select="''"/>
  <xsl:template match="/log"><log><xsl:value-of select="concat(., $mark, $suffix)"/></log></xsl:template>
</xsl:stylesheet>
