<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template name="error-label"><xsl:text>msgbeg_ERR_GET_CONTENT_msgend</xsl:text></xsl:template>
</xsl:stylesheet>
