attribute vec4 cs_Vertex;
attribute vec2 cs_MultiTexCoord0;
uniform mat4 cs_ModelViewProjectionMatrix;
varying vec2 texCoord;
void main() {
	texCoord = cs_MultiTexCoord0;
	gl_Position = cs_ModelViewProjectionMatrix * cs_Vertex;
}
