attribute vec4 cs_Vertex;
uniform mat4 cs_ModelViewProjectionMatrix;
void main() {
	gl_Position = cs_ModelViewProjectionMatrix * cs_Vertex;
}
