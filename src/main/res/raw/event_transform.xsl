<?xml version="1.0" encoding="UTF-8"?>
<!-- Event page: CityEvent.getXmlDocument() (root CityEvent) -> HTML. Loaded with the guide's images/
     folder as base URL; Rating names resources/rating1..3.png, months come as names ("not_set" = none). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no"/>

	<xsl:template match="/CityEvent">
		<html>
			<head>
				<meta name="viewport" content="width=device-width, initial-scale=1"/>
				<style type="text/css">
					body { font-family: sans-serif; margin: 8px; color: #222; background: #fff; }
					h1 { font-size: 1.4em; margin: 4px 0 8px 0; }
					.main { width: 100%; border-radius: 4px; }
					.rating { height: 20px; vertical-align: middle; }
					table { border-collapse: collapse; width: 100%; }
					th { text-align: left; vertical-align: top; color: #555; padding: 3px 8px 3px 0; white-space: nowrap; }
					td { padding: 3px 0; }
				</style>
			</head>
			<body>
				<h1><xsl:value-of select="Name"/></h1>
				<xsl:if test="Image != ''">
					<img class="main" src="{Image}"/>
				</xsl:if>
				<table>
					<xsl:if test="MonthStarts != 'not_set'">
						<tr>
							<th>When</th>
							<td>
								<xsl:value-of select="DayStarts"/>
								<xsl:text> </xsl:text>
								<xsl:value-of select="MonthStarts"/>
								<xsl:choose>
									<xsl:when test="MonthEnds != 'not_set' and DayEnds != '-'">
										<xsl:text> - </xsl:text>
										<xsl:value-of select="DayEnds"/>
										<xsl:text> </xsl:text>
										<xsl:value-of select="MonthEnds"/>
									</xsl:when>
									<xsl:when test="DayEnds != '-' and DayEnds != ''">
										<xsl:text> - </xsl:text>
										<xsl:value-of select="DayEnds"/>
										<xsl:text> </xsl:text>
										<xsl:value-of select="MonthStarts"/>
									</xsl:when>
								</xsl:choose>
								<xsl:if test="DateComment != ''">
									<br/><xsl:value-of select="DateComment"/>
								</xsl:if>
							</td>
						</tr>
					</xsl:if>
					<xsl:if test="LocationDescription != ''">
						<tr><th>Where</th><td><xsl:value-of select="LocationDescription"/></td></tr>
					</xsl:if>
					<xsl:if test="Duration != ''">
						<tr><th>Duration</th><td><xsl:value-of select="Duration"/></td></tr>
					</xsl:if>
					<xsl:if test="Rating != ''">
						<tr><th>Recommended</th><td><img class="rating" src="{Rating}"/></td></tr>
					</xsl:if>
				</table>
				<p><xsl:value-of select="Description"/></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
